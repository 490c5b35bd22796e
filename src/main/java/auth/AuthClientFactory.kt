package auth

/**
 * Hands the payment features the account's auth client (TorlatroAuthProvider).
 */
interface AuthClientFactory
