package auth

/**
 * A profile image in three sizes.
 */
interface ImageUrl {
    val largeUrl: String
    val mediumUrl: String
    val smallUrl: String
}
