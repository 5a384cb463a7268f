package az.uda.cloud

/**
 * Where a picture lives: on the phone and in the cloud, only in the cloud, or being
 * uploaded now.
 */
enum class Place { PHONE_AND_CLOUD, CLOUD_ONLY, UPLOADING }
