/*
 * Names the six states a file can be in.
 */
package az.uda.cloud

enum class FileState { PENDING, VERIFYING, VERIFIED, FAILED, NO_SPACE, REMOVED }
