package az.uda.cloud

/** How many items are still left on the phone. */
class PhoneCountTask(private val db: MediaDb) {
    /**
     * Database errors are not caught here and reach the caller unchanged.
     */
    suspend operator fun invoke(): Int = db.leftPhoneCount()
}
