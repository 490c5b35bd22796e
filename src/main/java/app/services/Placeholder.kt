/*
 * Empty class whose only member is a companion object.
 */
package app.services

class Placeholder {
    companion object
}
