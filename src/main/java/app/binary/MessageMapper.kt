/*
 * Reads binary messages into Kotlin objects by reflection and writes single field values back.
 * read walks the primary constructor's parameters in declaration order, which is the wire order,
 * and readPropertyValue picks an encoding for each from its type and optional FieldSpec. List
 * parameters go through readPropertyList instead, which calls a parse function on the message's
 * companion object once per element. Values returned by readPropertyValue, except byte arrays, are
 * stored by parameter name in a per-message cache, so a later list's key expression can compute
 * its length from earlier fields. writeValue encodes one value, choosing the branch by the value's
 * runtime class rather than by the parameter type.
 */
package app.binary

import app.datatypes.Amount
import app.datatypes.BinaryValue
import app.datatypes.UInt16
import app.datatypes.UInt32
import app.datatypes.UInt8
import app.dispatch.GardariaCharsets
import app.dispatch.FieldSpec
import app.dispatch.ListSpec
import app.dispatch.getCharset
import app.logging.LoggerFactory2
import app.util.isAmountType
import app.util.isBinaryValueType
import app.util.isBooleanType
import app.util.isByteArrayType
import app.util.isByteType
import app.util.isUInt16Type
import app.util.isIntType
import app.util.isListType
import app.util.isLongType
import app.util.isShortType
import app.util.isStringType
import app.util.isUInt8Type
import app.util.isUnitType
import gardaria.messages.FieldDecoder
import java.io.EOFException
import java.lang.reflect.InvocationTargetException
import kotlin.reflect.KClass
import kotlin.reflect.KParameter
import kotlin.reflect.KType
import kotlin.reflect.full.callSuspend
import kotlin.reflect.full.companionObject
import kotlin.reflect.full.companionObjectInstance
import kotlin.reflect.full.createType
import kotlin.reflect.full.isSubclassOf
import kotlin.reflect.full.memberFunctions
import kotlin.reflect.full.primaryConstructor
import kotlin.reflect.jvm.isAccessible
import kotlin.reflect.jvm.javaType

class MessageMapper {

    companion object {}

    /**
     * Thrown by both readPropertyValue and writeValue when no branch handles the type or value.
     */
    class UnsupportedTypeException(type: KType, parameterName: String) : IllegalArgumentException(
        "Unsupported type ${type::class.qualifiedName} on parameter $parameterName"
    )

    /**
     * Used as the joinToString transform when logging leftover bytes; Java's %x treats a negative
     * Byte as unsigned, so 10 becomes "0a" and -1 becomes "ff".
     */
    private object HexFormatter : (Byte) -> CharSequence {
        override fun invoke(value: Byte): CharSequence {
            return "%02x".format(value)
        }
    }

    /**
     * A missing key and a cached null both count as not found. The value must already be a
     * UInt32 in the cache.
     */
    private fun getUInt32Variable(propertyValueCache: Map<String, Any?>, variableName: String): UInt32 {
        val variableValue = propertyValueCache[variableName]
            ?: throw IllegalArgumentException("Error in ListOptions. Key expression variable $variableName not found ")
        // Only an actual UInt32 instance passes; a field cached as Int, Amount or any other
        // numeric type is rejected even if its value would fit.
        return if (variableValue is UInt32) {
            variableValue
        } else {
            throw IllegalArgumentException("Error in ListOptions. Key expression variable $variableName is not of UInt32")
        }
    }

    /// if the property is optional, the error is logged and the property is skipped, otherwise it is rethrown
    private fun logOrThrowPropertyError(property: KParameter, message: String, e: Exception) {
        // A required parameter aborts the whole read. An optional one only logs, and the caller
        // then drops it from the argument map so callBy falls back to its default value.
        if (!property.isOptional) {
            // The original failure is kept as the cause, under a message naming the class and
            // parameter.
            throw Exception(message, e)
        } else {
            LoggerFactory2.logger.log(tag = "MessageMapper", message = "$message - but it is optional)")
        }
    }

    // evaluates the key expression against the cached property values; used as list size when no size is set
    fun String.evaluateKeyExpression(propertyValueCache: Map<String, Any?>): Int {
        // take the \"A - B\" expression and parse it
        val variables = split("-")
        // Splitting on "-" and trimming turns "total - used" into the names "total" and "used";
        // with total=10 and used=3 the result is 7. No other operator is parsed, so "A+B" is
        // looked up as one variable name and fails.
        val lhs = getUInt32Variable(propertyValueCache, variables.first().trim())

        // A single name returns that field's value unchanged.
        if (variables.size == 1) {
            return lhs.intValue()
        }

        var value = lhs.intValue()

        // Further names are subtracted left to right, so "A - B - C" with 10, 3 and 2 gives 5. The
        // result can go negative, and a negative size yields an empty list in readPropertyList.
        for (variable in variables.subList(1, variables.size)) {
            val r = getUInt32Variable(propertyValueCache, variable.trim())
            value -= r.intValue()
        }

        return value
    }

    /**
     * Precondition: the reader is positioned at the first byte of the message body. Fields are
     * consumed strictly in constructor order, and each one advances the reader before the next is
     * read.
     */
    suspend fun <T : Any> read(messageClass: KClass<T>, reader: ByteReader, reportUnparsedData: Boolean): T {
        val classConstructor = messageClass.primaryConstructor
        if (classConstructor == null) {
            throw IllegalArgumentException("Class ${messageClass.qualifiedName} must have a constructor")
        }
        classConstructor.isAccessible = true    // the meter records' constructors are protected

        // A fresh cache for every call, so key expressions can see only fields of this message
        // that were read earlier.
        val propertyValueCache: MutableMap<String, Any?> =
            mutableMapOf()   // this is used as a cache for getting values of parsed properties where needed (eg for list array body size evaluation)
        // Because parameters are processed in order, a key expression can refer only to parameters
        // declared before the list.
        val propertyToReadMap = classConstructor.parameters.map { parameter ->
            val optionsAnnotation = parameter.annotations.filterIsInstance<FieldSpec>().firstOrNull()

            var propertyValue: Any?
            if (parameter.type.isListType) {
                val listOptionAnnotation =
                    parameter.annotations.filterIsInstance<ListSpec>().firstOrNull()
                // This check sits outside the try, so a list missing @ListSpec fails the read even
                // when the parameter is optional.
                if (listOptionAnnotation == null) {
                    throw IllegalArgumentException("List must have a @" + ListSpec::class.simpleName + " annotation")
                }
                try {
                    propertyValue =
                        readPropertyList(messageClass, reader, parameter, listOptionAnnotation, propertyValueCache)
                } catch (e: Exception) {
                    logOrThrowPropertyError(
                        parameter,
                        "Error reading property list ${messageClass.simpleName}.${parameter.name} (${parameter.type})",
                        e
                    )
                    // Returning null drops this parameter entirely through filterNotNull, which is
                    // different from passing an explicit null value.
                    return@map null
                }
            } else {
                try {
                    propertyValue = readPropertyValue(reader, parameter, optionsAnnotation, propertyValueCache)
                } catch (e: Exception) {
                    logOrThrowPropertyError(
                        parameter,
                        "Error reading property ${messageClass.simpleName}.${parameter.name} (${parameter.type})",
                        e
                    )
                    return@map null
                }
            }
            // A null value read successfully stays in the map and is passed to the constructor as
            // null.
            return@map parameter to propertyValue
        }.filterNotNull().toMap()

        // Optional parameters that were dropped after a failed read receive their declared
        // defaults here.
        val parsedMessage = classConstructor.callBy(propertyToReadMap)

        // if requested, report the data left unread after parsing
        if (reportUnparsedData) {
            try {
                // readRemaining consumes the rest of the reader, so nothing is left in it after
                // reporting. Bytes 0x0A and 0xFF are logged as "0a, ff".
                val unparsedMessage = reader.readRemaining()
                if (unparsedMessage.isNotEmpty()) {
                    LoggerFactory2.logger.log(
                        "MessageMapper",
                        "Rest of the unparsed message[message=${messageClass.simpleName}, size=${unparsedMessage.size}]:) ${unparsedMessage.joinToString(transform = HexFormatter)}"
                    )
                }
            } catch (e: Exception) {
                // Any failure while fetching the leftover bytes is logged and swallowed, so the
                // parsed message is still returned.
                LoggerFactory2.logger.log(tag = "MessageMapper", message = "Nothing to unparse")
            }
        }

        return parsedMessage
    }

    /**
     * Writes one field in the layout readPropertyValue expects for that field. The branch is
     * picked from the runtime class of value, so an Int written for a Long parameter goes out as
     * an Int.
     */
    fun writeValue(writer: ByteWriter, parameter: KParameter, optionsAnnotation: FieldSpec?, value: Any) {
        when (value) {
            is String -> {
                // When bytes is set, the string is padded to that fixed width; otherwise it is
                // written with no width. Reading a String, by contrast, always requires bytes.
                val byteSize = optionsAnnotation?.bytes ?: 0
                val maxByteSize = optionsAnnotation?.maxBytes ?: 0

                // The limit is compared with value.length, the number of characters, not the
                // number of encoded bytes.
                if (maxByteSize != 0 && value.length > maxByteSize) {
                    throw IllegalArgumentException("@Options string is longer than maxByte[$maxByteSize] for \"${parameter.name}\"")
                }

                val charset = optionsAnnotation?.getCharset() ?: GardariaCharsets.Default.get()

                if (byteSize != 0) {
                    writer.writePadded(value, byteSize, charset)
                } else {
                    writer.writeString(value, charset)
                }
            }

            // native binary
            is Long -> {
                // Any FieldSpec on a Long is rejected here, including the 3, 4 and 8 byte widths
                // that readPropertyValue accepts.
                if (optionsAnnotation != null) {
                    throw IllegalArgumentException("@Options not supported for Long parameter ${parameter.name}")
                }
                writer.writeLongLE(value)
            }
            is Int -> {
                // With bytes 3 only three bytes are written, matching readInt24LE on the read
                // side; every width other than 3 or 4 is rejected.
                when (optionsAnnotation?.bytes ?: 4) { // if bytes is not specified then write 4 bytes long
                    3 -> writer.writeInt24LE(value)
                    4 -> writer.writeIntLE(value)
                    else -> throw IllegalArgumentException("Int parameter ${parameter.name} is only allowed to be of 3 or 4 bytes")
                }
            }
            is Short -> {
                // Even bytes=2, which readPropertyValue allows, is rejected when writing.
                if (optionsAnnotation != null) {
                    throw IllegalArgumentException("@Options not supported for Short parameter ${parameter.name}")
                }
                writer.writeShortLE(value)
            }
            is Byte -> {
                if (optionsAnnotation != null) {
                    throw IllegalArgumentException("@Options not supported for Byte parameter ${parameter.name}")
                }
                writer.writeByte(value)
            }
            is Boolean -> {
                if (optionsAnnotation != null) {
                    throw IllegalArgumentException("@Options not supported for Boolean parameter ${parameter.name}")
                }
                // true is written as 1 and false as 0. The reader treats any non-zero byte as
                // true, so a stored 2 would read back as true.
                val byteValue: Byte = if (value) 1 else 0
                writer.writeByte(byteValue)
            }

            // some more custom types
            is Unit -> {
                // The default is one filler byte. A bytes value of 0 is rejected as well as
                // negative values, and bytes=4 writes four zero bytes.
                val byteSize = optionsAnnotation?.bytes ?: 1
                if (byteSize < 1) {
                    throw IllegalArgumentException("Not allowed to skip negative bytes, parameter: ${parameter.name}")
                }
                writer.writeBytes(ByteArray(byteSize))   // as many zero bytes as the reader skips
            }
            is ByteArray -> {
                // A value of 0 for bytes or maxBytes means that check is skipped. bytes demands an
                // exact length, while maxBytes is only an upper bound.
                val byteSize = optionsAnnotation?.bytes ?: 0
                val maxByteSize = optionsAnnotation?.maxBytes ?: 0

                if (byteSize != 0 && value.size != byteSize) {
                    throw IllegalArgumentException("@Options array is not the required size bytes[$byteSize] for \"${parameter.name}\"")
                }

                if (maxByteSize != 0 && value.size > maxByteSize) {
                    throw IllegalArgumentException("@Options array is longer than maxByte[$maxByteSize] for \"${parameter.name}\"")
                }

                writer.writeBytes(value)
            }
            is UInt8 -> {
                // Exactly one byte is written; the FieldSpec is not consulted for UInt8 or UInt16.
                writer.writeByte(value.byteValue())
            }
            is UInt16 -> writer.writeShortLE(value.shortValue())
            is Amount -> {
                // Same width rule as Int: 3 or 4 bytes, with 4 as the default. The reader reads
                // these widths back as unsigned values.
                val byteSize = optionsAnnotation?.bytes ?: 4 // if bytes is not specified then write 4 bytes long
                when (byteSize) {
                    3 -> writer.writeInt24LE(value.intValue())
                    4 -> writer.writeIntLE(value.intValue())
                    else -> throw IllegalArgumentException("UInt32 parameter ${parameter.name} is only allowed to be of 3 or 4 bytes")
                }
            }
            is BinaryValue -> {
                // Written as its digits at the field's width, zero-filled in front, in the field's
                // charset, as readPropertyValue reads it back.
                val byteSize = optionsAnnotation?.bytes ?: 0
                // padStart only adds leading zeros and never truncates, so "42" with bytes=5
                // becomes "00042", while "123456" stays six characters. With no annotation the
                // width is 0, so no padding is added.
                writer.writeString(value.toString().padStart(byteSize, '0'), charset = optionsAnnotation?.getCharset() ?: GardariaCharsets.Default.get())
            }
            else -> {
                // A parameter with no name is reported with an empty name.
                throw UnsupportedTypeException(parameter.type, parameter.name ?: "")
            }
        }
    }

    /**
     * Returns the elements read by the named companion parse function, using one shared reader so
     * that each call consumes one element.
     */
    private suspend fun <T : Any> readPropertyList(
        messageClass: KClass<T>,
        reader: ByteReader,
        property: KParameter,
        listOptionAnnotation: ListSpec,
        propertyValueCache: MutableMap<String, Any?>
    ): List<*> {
        // A size of 0 or more takes priority over the key expression, so size 0 yields an empty
        // list and reads nothing. Only a negative size falls through to the expression.
        val size = if (listOptionAnnotation.size >= 0) {
            listOptionAnnotation.size
        } else if (listOptionAnnotation.keyExpression.isNotEmpty()) {
            var value = listOptionAnnotation.keyExpression.evaluateKeyExpression(propertyValueCache)
            // max caps only a computed size: if the expression gives 12 and max is 10, ten
            // elements are read. A fixed size is never capped.
            if (listOptionAnnotation.max > 0) {
                value = value.coerceAtMost(listOptionAnnotation.max)
            }
            value
        } else if (listOptionAnnotation.keyExpression.isEmpty()) {
            // Neither a fixed size nor a key expression is given, so the length cannot be
            // determined.
            throw IllegalArgumentException("Error in ListOptions. Key expression is empty.")
        } else {
            throw IllegalArgumentException("Error in ListOptions. Invalid key expression")
        }

        // The parse function is looked up on the companion of the message class, not on the
        // companion of the list's element type.
        val companionObject = messageClass.companionObject
        if (companionObject == null) {
            throw IllegalArgumentException("Companion object with parse fn is required for list property ${property.name}")
        }

        if (listOptionAnnotation.parseFn.isEmpty()) {
            throw IllegalArgumentException("Error in ListOptions. No parseFn specified.")
        }

        val parseFn =
            companionObject.memberFunctions.find {
                val byteReaderType = ByteReader::class.createType()
                val bodyMapperType = MessageMapper::class.createType()

                // The three parameters are the companion receiver, a ByteReader and a
                // MessageMapper, matched by exact type equality. The first function that matches
                // by name and shape is used.
                it.name == listOptionAnnotation.parseFn && it.parameters.size == 3 && it.parameters[1].type == byteReaderType && it.parameters[2].type == bodyMapperType
            }

        if (parseFn == null) {
            throw IllegalArgumentException("Error in ListOptions. The parseFn ${listOptionAnnotation.parseFn} was not found in companion object")
        }

        val list = mutableListOf<Any>()
        try {
            for (i in 0 until size) {
                // The mapper passes itself in, so the parse function can use readPropertyValue for
                // the element's own fields.
                val propertyValue = parseFn.callSuspend(
                    messageClass.companionObjectInstance,
                    reader,
                    this@MessageMapper
                ) ?: throw IllegalArgumentException("Failed to create list object for property ${property.name}")
                list.add(propertyValue)
            }
        } catch (e: InvocationTargetException) {
            // When a failure arrives wrapped in InvocationTargetException, an EOFException cause
            // ends the list early and keeps the elements read so far. For example, size 5 with
            // data for only 3 yields 3 elements. Any other cause is rethrown unwrapped.
            when (e.targetException) {
                is EOFException -> {}
                else -> throw e.targetException
            }
        }
        // The list is not cached, so no key expression can refer to it.
        return list
    }

    /**
     * Decodes one non-list value at the reader's position and caches it under the parameter's
     * name. The enum and byte-array branches return early, so they take their own caching path.
     */
    suspend fun readPropertyValue(
        reader: ByteReader,
        parameter: KParameter,
        optionsAnnotation: FieldSpec?,
        propertyValueCache: MutableMap<String, Any?>
    ): Any? {
        val parameterName = parameter.name ?: ""
        val type = parameter.type
        // A parameter whose type is a type variable has a KTypeParameter classifier, so this cast
        // throws before any byte is read.
        val classifier = parameter.type.classifier as KClass<*>

        var propertyValue: Any? = when {
            // Strings are always fixed-width on the wire, so a FieldSpec with bytes of at least 1
            // is mandatory.
            type.isStringType -> {
                if (optionsAnnotation == null) {
                    throw IllegalArgumentException("String parameter \"${parameter.name}\" need to be annotated with @BodyMapperOption")
                }

                if (optionsAnnotation.bytes < 1) {
                    throw IllegalArgumentException("String parameter\" ${parameter.name}\" need to be at least 1 byte long")
                }

                reader.readString(
                    optionsAnnotation.bytes,
                    optionsAnnotation.getCharset()
                )
            }
            // The default width is 4; bytes=3 reads a 24-bit little-endian value.
            type.isIntType -> {
                when (optionsAnnotation?.bytes ?: 4) {
                    3 -> reader.readInt24LE().toLong()
                    4 -> reader.readIntLE().toLong()
                    else -> throw IllegalArgumentException("Int parameter \"${parameter.name}\" is only allowed to be of 3 or 4 bytes")
                }.toInt()
            }
            type.isLongType -> {
                // A Long is read from 8 bytes by default, as writeValue writes it; one annotated
                // with 3 or 4 bytes is widened with no further bytes consumed.
                when (optionsAnnotation?.bytes ?: 8) {
                    3 -> reader.readInt24LE().toLong()
                    4 -> reader.readIntLE().toLong()
                    8 -> reader.readLongLE()
                    else -> throw IllegalArgumentException("Long parameter \"${parameter.name}\" is only allowed to be of 3, 4 or 8 bytes")
                }
            }
            type.isShortType -> {
                // A FieldSpec is allowed here only if it repeats the natural width; Byte and
                // Boolean below follow the same rule with width 1.
                if ((optionsAnnotation?.bytes ?: 2) != 2) {
                    throw IllegalArgumentException("A Short must only have size 2 parameter: \"${parameter.name}\"")
                }
                reader.readShortLE().toInt().toShort()
            }
            type.isByteType -> {
                if ((optionsAnnotation?.bytes ?: 1) != 1) {
                    throw IllegalArgumentException("A Byte must only have size 1 parameter: \"${parameter.name}\"")
                }
                reader.readByte().toInt().toByte()
            }
            type.isBooleanType -> {
                if ((optionsAnnotation?.bytes ?: 1) != 1) {
                    throw IllegalArgumentException("A Boolean must only have size 1 parameter: \"${parameter.name}\"")
                }
                // Any non-zero byte reads as true.
                reader.readByte().toInt() != 0
            }
            type.isUnitType -> {
                val skippedSize = optionsAnnotation?.bytes ?: 1
                if (skippedSize < 1) {
                    throw IllegalArgumentException("Not allowed to skip negative bytes, parameter: \"${parameter.name}\"")
                }
                // Skips padding bytes; the parameter receives whatever reader.skip returns, and
                // that result is cached like any other value.
                reader.skip(skippedSize)
            }

            // custom types
            type.isUInt8Type -> UInt8(reader.readUnsignedByte())
            // Neither UInt8 (one byte) nor UInt16 (two bytes) consults the FieldSpec.
            type.isUInt16Type -> UInt16(reader.readUnsignedShortLE().toShort())
            type.isAmountType -> {
                // Read unsigned, using the same 3-or-4-byte widths that writeValue writes.
                when (optionsAnnotation?.bytes ?: 4) {
                    3 -> Amount(reader.readUnsignedInt24LE().toInt())
                    4 -> Amount(reader.readUnsignedIntLE().toInt())
                    else -> throw IllegalArgumentException("Int parameter ${parameter.name} is only allowed to be of 3 or 4 bytes")
                }
            }
            // Uses the same annotation rules as String, because the value is stored as text in a
            // fixed-width field.
            type.isBinaryValueType -> {
                if (optionsAnnotation == null) {
                    throw IllegalArgumentException("String parameter \"${parameter.name}\" need to be annotated with @BodyMapperOption")
                }

                if (optionsAnnotation.bytes < 1) {
                    throw IllegalArgumentException("String parameter\" ${parameter.name}\" need to be at least 1 byte long")
                }

                val str = reader.readString(
                    optionsAnnotation.bytes,
                    optionsAnnotation.getCharset()
                )
                if (str != "") {
                    BinaryValue(str)
                } else {
                    BinaryValue("0") // an empty value is read as "0"
                }
            }
            type.isByteArrayType -> {
                val size = optionsAnnotation?.bytes ?: 0
                // byte arrays are returned without being cached
                return if (size == 0) {           // if bytes field in fieldSpec is not specified then we get till the end of the packet
                    // This consumes every remaining byte, so a byte array without a size leaves
                    // nothing for any parameter declared after it.
                    reader.readRemaining()
                } else {
                    reader.readBytes(size)
                }
            }
            else -> {
                // Any other type is resolved through its companion object. A FieldDecoder
                // companion is checked first, so it wins even for an enum; otherwise an enum is
                // parsed through its companion, and any remaining type is rejected.
                val fieldDecoder = classifier.companionObjectInstance
                if (fieldDecoder is FieldDecoder) {
                    // The text is encoded back in the charset it was read in, so the decoder gets
                    // the byteSize() bytes from the wire unchanged.
                    val buffer =
                        reader.readString(
                            fieldDecoder.byteSize(),
                            charset = GardariaCharsets.Default.get()
                        )
                            .toByteArray(
                                charset = GardariaCharsets.Default.get()
                            )
                    // The decoded value is cached below like the built-in types.
                    fieldDecoder.decode(buffer)
                } else if (classifier.isSubclassOf(Enum::class)) {
                    val enumValue = readPropertyEnumValue(
                        reader,
                        parameter,
                        optionsAnnotation,
                        propertyValueCache
                    )
                    // The nested readPropertyValue call has already cached the raw value under the
                    // name of the parse function's parameter; this line then caches the enum under
                    // the message parameter's name.
                    propertyValueCache[parameterName] = enumValue
                    return enumValue
                } else {
                    throw UnsupportedTypeException(type, parameterName)
                }
            }
        }

        propertyValueCache[parameterName] = propertyValue
        return propertyValue
    }

    /**
     * Reads the raw value that an enum's companion parse function expects, then converts it with
     * that function.
     */
    private suspend fun readPropertyEnumValue(
        reader: ByteReader,
        parameter: KParameter,
        optionsAnnotation: FieldSpec?,
        propertyValueCache: MutableMap<String, Any?>
    ): Any {
        val enumClass = (parameter.type.javaType as Class<*>).kotlin

        val companionObject = enumClass.companionObject

        if (companionObject == null) {
            throw IllegalArgumentException("Enum \"${parameter.name}\" is missing a companion object.")
        }

        // The first member function named parse is used, whatever its overloads.
        val parseFn = companionObject.memberFunctions.find { it.name == "parse" }
        if (parseFn == null) {
            throw IllegalArgumentException("Enum \"${parameter.name}\" is missing parse function.")
        }

        // Two parameters means the companion receiver plus exactly one value parameter.
        if (parseFn.parameters.size != 2) {
            throw IllegalArgumentException("Only one parameter to parse fn allowed got: parse(${parseFn.parameters.size}) ${parseFn.parameters})")
        }
        // The type of the parse parameter, together with the field's FieldSpec, decides the wire
        // encoding. For example, parse(code: Byte) reads one byte, and parse(code: Int) with
        // bytes=3 reads three.
        val parseFnParam = parseFn.parameters[1]
        val propertyValue = readPropertyValue(reader, parseFnParam, optionsAnnotation, propertyValueCache)

        val enumInstance = enumClass.companionObjectInstance
        // The function is invoked with call, not callSuspend.
        val parsedEnumResult = parseFn.call(enumInstance, propertyValue)

        // A null result from parse is treated as a failure rather than passed on.
        if (parsedEnumResult != null) {
            return parsedEnumResult
        } else {
            throw IllegalArgumentException("Call to custom type's parse method must return the custom type")
        }
    }
}
