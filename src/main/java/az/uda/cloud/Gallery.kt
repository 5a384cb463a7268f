package az.uda.cloud

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset

/**
 * Время и сборка ленты.
 */
object Gallery {

    /**
     * Genitive month names for full dates; MONTHS holds the nominative ones for month headings;
     * both are indexed by monthValue - 1.
     */
    private val MONTHS_OF = listOf("января", "февраля", "марта", "апреля", "мая",
        "июня", "июля", "августа", "сентября", "октября", "ноября", "декабря")
    private val MONTHS = listOf("Январь", "Февраль", "Март", "Апрель", "Май", "Июнь",
        "Июль", "Август", "Сентябрь", "Октябрь", "Ноябрь", "Декабрь")

    /** Верхняя граница объёма загрузки для превью видео, в байтах. */
    const val VIDEO_COST = 8L shl 20

    /**
     * Tries a timestamp with an offset first, then a bare local one read as UTC; blank or
     * unparseable text gives null.
     */
    fun time(text: String?): Long? { if (text.isNullOrBlank()) return null; return runCatching {
        OffsetDateTime.parse(text).toInstant().toEpochMilli() }.recoverCatching {
        LocalDateTime.parse(text).toInstant(ZoneOffset.UTC).toEpochMilli() }.getOrNull() }

    /** Лента: всё лежащее в облаке плюс то, что ещё только летит. */
    fun build(cloud: List<CloudFile>, onPhone: Map<String, MediaItem>, sending: List<Row>): List<Shot> {
        // Hashes already in the cloud; a sending row whose hash is listed is dropped, while a row
        // without a hash is kept.
        val held = cloud.map { it.sha256 }.toHashSet()
        val fromCloud = cloud.map { f ->
            val local = onPhone[f.sha256]
            Shot(
                key = f.nodeId,
                name = f.name,
                size = f.size,
                mime = if (f.mime.isEmpty()) local?.mime ?: "image/jpeg" else f.mime,
                at = f.capturedAt ?: local?.taken ?: f.createdAt ?: 0L,
                cloud = f,
                local = local,
                place = if (local != null) Place.PHONE_AND_CLOUD else Place.CLOUD_ONLY,
            )
        }
        // то, что уже улетело, лежит в облаке, а значит и так посчитано
        val incoming = sending.filter { r -> r.sha?.let { it !in held } ?: true }
            .map { r -> Shot(key = r.item.uri, name = r.item.name, size = r.item.size,
                mime = r.item.mime,
                // без даты съёмки берётся время изменения (в секундах)
                at = r.item.taken ?: r.item.modified * 1000,
                cloud = null,
                local = r.item, place = Place.UPLOADING) }
        // Newest first; entries relies on this order to give each day a single header.
        return (fromCloud + incoming).sortedByDescending { it.at }
    }

    /** Лента плоским списком, с шапкой у каждого нового дня. */
    fun entries(shots: List<Shot>, zone: ZoneId, today: LocalDate): List<Entry> {
        // Extra capacity leaves room for day headers without early resizing.
        val out = ArrayList<Entry>(shots.size + 64)
        var prev: LocalDate? = null
        for (s in shots) {
            val d = Instant.ofEpochMilli(s.at).atZone(zone).toLocalDate()
            // A header is added whenever the day differs from the previous tile's, so unsorted
            // input repeats days.
            if (d != prev) { out += Entry.Header(d, dayLabel(d, today)); prev = d }
            out += Entry.Tile(s)
        }
        return out
    }

    fun dayLabel(d: LocalDate, today: LocalDate) = when (d) {
        today -> "Сегодня"
        today.minusDays(1) -> "Вчера"
        else -> "${d.dayOfMonth} ${MONTHS_OF[d.monthValue - 1]} ${d.year}"
    }

    /**
     * Hours are not zero-padded but minutes and seconds are, as in 9:05.
     */
    fun moment(ms: Long, zone: ZoneId, seconds: Boolean = false) = Instant.ofEpochMilli(ms).atZone(zone).let {
        val t = if (seconds) String.format("%d:%02d:%02d", it.hour, it.minute, it.second)
                else String.format("%d:%02d", it.hour, it.minute)
        "${it.dayOfMonth} ${MONTHS_OF[it.monthValue - 1]} ${it.year}, $t"
    }

    fun date(ms: Long, zone: ZoneId) = Instant.ofEpochMilli(ms).atZone(zone).toLocalDate()
        .let { "${it.dayOfMonth} ${MONTHS_OF[it.monthValue - 1]} ${it.year}" }

    fun monthLabel(d: LocalDate) = "${MONTHS[d.monthValue - 1]} ${d.year}"

    /**
     * Облачные файлы без превью, для которых на телефоне есть тот же файл того же размера.
     */
    fun needPreview(cloud: List<CloudFile>, onPhone: Map<String, MediaItem>): List<Pair<CloudFile, MediaItem>> =
        cloud.filter { !it.hasPreview }
            .mapNotNull { f -> onPhone[f.sha256]?.takeIf { it.size == f.size }?.let { f to it } }

    /** Облачные файлы без превью и без копии на телефоне, новые первыми. */
    fun needCloudPreview(cloud: List<CloudFile>, onPhone: Set<String>, failed: Set<String>, maxPhoto: Long) =
        cloud.filter { f -> !f.hasPreview
            && f.sha256 !in onPhone
            && f.nodeId !in failed        // уже не удалось
            && (f.mime.startsWith("video/")
                || (f.mime.startsWith("image/") && f.size <= maxPhoto)) }
            .sortedByDescending { it.capturedAt ?: it.createdAt ?: 0L }

    /** Объём загрузки для превью: у видео не больше VIDEO_COST. */
    fun previewCost(f: CloudFile) = if (f.mime.startsWith("video/")) minOf(f.size, VIDEO_COST) else f.size

    /**
     * Truncates to whole seconds: 3,725,000 ms gives "1:02:05", 59,999 ms gives "0:59".
     */
    fun duration(ms: Long): String { val s = ms / 1000
        return if (s >= 3600) String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
        else String.format("%d:%02d", s / 60, s % 60) }
}
