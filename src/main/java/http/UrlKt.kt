/*
 * URL-encodes with UTF-8 in form style, so a space becomes "+" and "&" becomes "%26".
 */
package http

import java.net.URLEncoder

fun String.urlEncode(): String = URLEncoder.encode(this, Charsets.UTF_8.name())
