package errors

class FeatureNotFoundException(val featureId: String, message: String) : RuntimeException(message)
