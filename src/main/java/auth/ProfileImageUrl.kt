/*
 * Builds large, medium and small image URLs by replacing every "[size]" in one template with l, m
 * or s, once at construction. Equality and hash depend on the template alone.
 */
package auth

class ProfileImageUrl(
  private val template: String,
) : ImageUrl {

  override val largeUrl = template.replace("[size]", "l")

  override val mediumUrl = template.replace("[size]", "m")

  override val smallUrl = template.replace("[size]", "s")

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is ProfileImageUrl) return false
    if (template != other.template) return false

    return true
  }

  override fun hashCode(): Int {
    return template.hashCode()
  }

  override fun toString(): String {
    return "ProfileImageUrlImpl(template=$template)"
  }
}
