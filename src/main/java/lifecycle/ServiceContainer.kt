package lifecycle

/**
 * What a feature's setup receives: the container of the SDK's shared services. The SDK hands
 * in a ServiceRegistry, which features look their modules up in.
 */
interface ServiceContainer
