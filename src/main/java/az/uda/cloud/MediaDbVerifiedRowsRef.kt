/*
 * Exposes MediaDb.verifiedRows as a no-argument function, reading the rows again on each call.
 */
package az.uda.cloud

class MediaDbVerifiedRowsRef(private val receiver: MediaDb) : () -> List<Row> {
    override operator fun invoke(): List<Row> = receiver.verifiedRows()
}
