/*
 * Sends files the user picked from the phone to a computer on the same local network, and
 * publishes progress as a state flow. A send call starts one background job that describes every
 * URI (name, size, SHA-256), gets an access ticket (from TransferStore or the API), finds the
 * receiver's address and hands the files to Sender, which reports each Sending state back into the
 * flow. If the receiver rejects the ticket with 401, the job retries once with a fresh ticket, and
 * other failures become user-facing messages. The job field and the state flow are shared by send,
 * cancel and clear.
 */
package az.uda.cloud

import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.provider.Settings
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

/** WiFi otpravka faylov na kompyuter. */
object Transfer {

    const val ENABLED = false

    /**
     * SupervisorJob keeps the scope usable after one send job fails or is cancelled, so later
     * sends can still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds at most the latest send job; busy reads it to refuse overlapping sends.
     */
    private var job: Job? = null
    private val state = MutableStateFlow<Sending>(Sending.Idle)
    val now: StateFlow<Sending> = state.asStateFlow()

    /** Send cycle in progress. */
    val busy: Boolean get() = job?.isActive == true

    fun addresses(r: Receiver): List<String> = r.addresses

    fun receivers(api: Api): List<Receiver> {
        val list = api.list("/v1/transfer/receivers")
        // The endpoint returns a JSON array, and each element is parsed by Receiver.of; an array
        // of 3 gives indices 0 to 2.
        return (0 until list.length()).map { Receiver.of(list.getJSONObject(it)) }
    }

    /**
     * Get a ticket for computer. Use cache if there is one and fresh is not set.
     * Otherwise issue a new ticket and store it.
     */
    fun ticket(
        context: Context,
        api: Api,
        store: TransferStore,
        r: Receiver,
        fresh: Boolean = false
    ): String {
        // Epoch seconds, the same unit as the expiry stored with the ticket.
        val now = System.currentTimeMillis() / 1000
        // A cached ticket is used only when the store returns one for this receiver at this time,
        // and fresh skips the cache entirely.
        if (!fresh) store.ticket(r.id, now)?.let { return it }

        val answer = api.call(
            "/v1/transfer/tickets",
            "POST",
            JSONObject()
                .put("receiverId", r.id)
                .put("deviceId", store.deviceId)
                .put("deviceName", deviceName(context))
        )
        // Gallery.time yields milliseconds, which become seconds here; if expiresAt is missing or
        // unparsable, the expiry defaults to one day, e.g. now 1000000 gives 1086400.
        val exp = Gallery.time(answer.optString("expiresAt"))?.let { it / 1000 } ?: (now + 86_400)
        store.saveTicket(r.id, answer.getString("ticket"), exp)
        return answer.getString("ticket")
    }

    /** User's own device name from system settings. Fallback to manufacturer and model. */
    fun deviceName(context: Context): String {
        // runCatching means a failing settings lookup falls through to the Build fallback, as a
        // null or blank name does.
        val own = runCatching {
            Settings.Global.getString(context.contentResolver, Settings.Global.DEVICE_NAME)
        }.getOrNull()?.trim()
        if (!own.isNullOrEmpty()) return own.take(60)

        // Do not repeat manufacturer when model already starts with it.
        val make = (Build.MANUFACTURER ?: "").replaceFirstChar { it.uppercase() }
        val model = Build.MODEL ?: ""
        // The match ignores case: maker "samsung" with model "SM-A5" gives "Samsung SM-A5", but a
        // model already starting with "Samsung" is used alone; if both are empty, the fixed
        // fallback word is used.
        return (if (model.startsWith(make, true)) model else "$make $model")
            .trim()
            .ifEmpty { "Телефон" }
            .take(60)
    }

    /** Inspect picked file: display name, MIME, actual size, SHA-256. */
    internal fun describe(context: Context, uri: Uri): Outgoing {
        val resolver = context.contentResolver
        // These defaults stay in place when the query returns null or no row.
        var name = "file"
        var size = -1L
        resolver.query(
            uri,
            arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
            null,
            null,
            null
        )?.use {
            if (it.moveToFirst()) {
                if (!it.isNull(0)) name = it.getString(0)
                if (!it.isNull(1)) size = it.getLong(1)
            }
        }

        // Hash the file and count its real size in one pass.
        val sha = MessageDigest.getInstance("SHA-256")
        var real = 0L
        // A null stream reaches the elvis and throws; a successful read returns Unit, which is
        // never null.
        resolver.openInputStream(uri)?.use { input ->
            val buf = ByteArray(256 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                sha.update(buf, 0, n)
                real += n
            }
        } ?: throw IOException("the file cannot be opened")

        // For media picker URIs with a numeric last segment, the name is read again from
        // MediaStore by that id; any failure there is swallowed and the earlier name is kept.
        if (uri.authority == "media" && (uri.path ?: "").contains("/picker")) {
            uri.lastPathSegment?.toLongOrNull()?.let { id ->
                runCatching {
                    resolver.query(
                        MediaStore.Files.getContentUri("external"),
                        arrayOf(MediaStore.Files.FileColumns.DISPLAY_NAME),
                        "${MediaStore.Files.FileColumns._ID} = ?",
                        arrayOf(id.toString()),
                        null
                    )?.use { if (it.moveToFirst() && !it.isNull(0)) name = it.getString(0) }
                }
            }
        }

        // The expression always yields the counted byte total, e.g. reported 0 and read 5000 gives
        // 5000.
        return Outgoing(
            uri = uri.toString(),
            name = name,
            size = if (size == real) size else real,
            mime = resolver.getType(uri) ?: "application/octet-stream",
            sha256 = hex(sha.digest())
        )
    }

    /** Start send cycle in scope that survives screen exit. */
    fun send(context: Context, api: Api, r: Receiver, uris: List<Uri>) {
        // A call during an active send is dropped, not queued.
        if (busy) return
        // The application context lets the job outlive the calling screen without holding it.
        val app = context.applicationContext
        val store = TransferStore(app)
        job = scope.launch {
            try {
                // All files are hashed before any connection, and each one publishes Preparing
                // with its index and the total.
                val out = uris.mapIndexed { i, u ->
                    state.value = Sending.Preparing(i, uris.size)
                    describe(app, u)
                }
                state.value = Sending.Connecting

                // The exact messages "no ticket" and "not reachable" are what the catch block
                // below matches on, so changing them breaks the message mapping.
                val t = runCatching { ticket(app, api, store, r) }.getOrElse {
                    throw IOException("no ticket", it)
                }
                val ip = LanReceiver.find(r) ?: throw IOException("not reachable")
                try {
                    Sender(LanReceiver(app, ip, r, t)).run(out) { state.value = it }
                } catch (e: LanException) {
                    // Only 401 is retried, and only once; a second 401 from the retry propagates
                    // to message().
                    if (e.status != 401) throw e

                    // Receiver rejected the ticket. Drop it and retry once with a fresh one.
                    store.forgetTicket(r.id)
                    Sender(LanReceiver(app, ip, r, ticket(app, api, store, r, true)))
                        .run(out) { state.value = it }
                }
                // The total comes from the described sizes and is saved to history with the
                // receiver name.
                val bytes = out.sumOf { it.size }
                store.remember(
                    System.currentTimeMillis(),
                    "${fileCount(out.size)}, ${Parts.mb(bytes)}",
                    r.name
                )
                state.value = Sending.Done(out.size, bytes, r.name)
            } catch (e: CancellationException) {
                state.value = Sending.Failed(
                    "Отправка остановлена. Уже полученное компьютер сохранит, если отправить снова."
                )
            } catch (e: Exception) {
                val msg = when {
                    e is IOException && e.message == "not reachable" ->
                        "Компьютер «${r.name}» не отвечает. Он должен быть включён, в той же " +
                            "сети Wi-Fi, а в программе включено «Принимать файлы с телефона». " +
                            "Если сеть в Windows общедоступная, сделайте её частной."

                    e is IOException && e.message == "no ticket" ->
                        "Нет связи с сервером, а разрешения на этот компьютер на телефоне ещё нет. " +
                            "Подключитесь к интернету один раз."

                    else -> message(e)
                }
                state.value = Sending.Failed(msg)
            }
        }
    }

    fun cancel() {
        // The job's catch block then sets the Failed state.
        job?.cancel()
    }

    /** Return from done or failed to idle. Does not clear active transfer. */
    fun clear() {
        // Without the busy check, a running transfer's progress would be replaced by Idle.
        if (!busy) state.value = Sending.Idle
    }

    /** Human message for send failure. */
    fun message(e: Throwable): String {
        // Known receiver statuses map to fixed texts. Any other LanException shows its code, or
        // its status when the code is empty, e.g. status 500 with an empty code shows 500. Non-LAN
        // errors get the generic connection text.
        return when {
            e is LanException && e.status == 410 ->
                "Компьютер не принял файлы."

            e is LanException && e.status == 401 ->
                "Компьютер не узнал этот телефон. Проверьте, что на нём тот же аккаунт Acme."

            e is LanException && e.status == 507 ->
                "На компьютере закончилось место на диске."

            e is LanException && e.status == 413 ->
                "Слишком большой файл или пакет: не больше 1000 файлов и 50 ГБ за раз."

            e is LanException && e.status == 422 ->
                "Файл повреждается по дороге. Попробуйте ещё раз."

            e is LanException ->
                "Компьютер отказал: ${e.code.ifEmpty { e.status.toString() }}."

            else ->
                "Связь с компьютером прервалась. Проверьте, что телефон и компьютер в одной " +
                    "сети Wi-Fi, и отправьте снова: уже полученное не пойдёт заново."
        }
    }

    /**
     * Each byte becomes two lowercase hex digits, with negative bytes formatted unsigned, so a
     * 32-byte SHA-256 digest gives 64 characters.
     */
    fun hex(b: ByteArray): String = b.joinToString("") { "%02x".format(it) }
}
