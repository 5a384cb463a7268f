/*
 * Zero-argument function object returning the verified rows from db.verifiedRows().
 */
package az.uda.cloud

class FinderVerifiedRows(private val db: MediaDb) : () -> List<Row> {

    override fun invoke(): List<Row> {
        return db.verifiedRows()
    }
}
