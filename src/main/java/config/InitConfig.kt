package config

/**
 * The SDK's start settings handed to every feature's internalInit.
 */
class InitConfig(val devMode: Boolean)
