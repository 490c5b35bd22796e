package app.zenmelia

/**
 * Which shift API a meter session uploads to.
 */
enum class Environment { Prod, Dev, Custom }
