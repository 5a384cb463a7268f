/*
 * An IOException subtype built from a message alone, with no cause.
 */
package az.uda.cloud

import java.io.IOException

class SourceException(message: String) : IOException(message)
