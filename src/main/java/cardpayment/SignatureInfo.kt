package cardpayment

/** The card a signature is asked for, as the signature screen shows it. */
class SignatureInfo(val brand: String, val lastDigits: String, val holderName: String?)
