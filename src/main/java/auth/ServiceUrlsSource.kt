package auth

/**
 * Where the payment services live, looked up by service key.
 */
interface ServiceUrlsSource
