/*
 * Returns leftPhoneAmong's count over the sha256 values of everything in trash.
 */
package az.uda.cloud

fun countLostInTrash(db: MediaDb, cleaner: Cleaner): Int =
    db.leftPhoneAmong(cleaner.allInTrash().map { it.sha256 })
