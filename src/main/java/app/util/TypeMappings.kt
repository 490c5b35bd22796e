/*
 * Holds ready-made KType instances that the KType predicates compare against. Each is created
 * once, when the object is first touched. Every Alt value is built exactly like its plain
 * counterpart, non-nullable. Only the four values named Nullable mark their type as nullable.
 */
package app.util

import app.datatypes.Amount
import app.datatypes.BinaryValue
import app.datatypes.UInt16
import app.datatypes.UInt8
import kotlin.reflect.full.createType

object TypeMappings {

    /**
     * createType with no arguments builds a type without type arguments, which fits these
     * non-generic classes and would throw for a generic one.
     */
    val stringType = String::class.createType()
    val longType = Long::class.createType()
    val intType = Int::class.createType()
    val shortType = Short::class.createType()
    val byteType = Byte::class.createType()
    val booleanType = Boolean::class.createType()
    val unitType = Unit::class.createType()
    val byteArrayType = ByteArray::class.createType()
    val uint8Type = UInt8::class.createType()
    val uint16Type = UInt16::class.createType()
    val amountType = Amount::class.createType()
    val binaryValueType = BinaryValue::class.createType()
    val stringTypeAlt = String::class.createType()
    val longTypeAlt = Long::class.createType()
    val intTypeAlt = Int::class.createType()
    val shortTypeAlt = Short::class.createType()
    val byteTypeAlt = Byte::class.createType()
    val booleanTypeAlt = Boolean::class.createType()
    val byteArrayTypeAlt = ByteArray::class.createType()
    /**
     * A nullable form lets one subtype check accept both T and T?, because T is a subtype of T?.
     */
    val uint8TypeNullable = UInt8::class.createType(nullable = true)
    val uint16TypeNullable = UInt16::class.createType(nullable = true)
    val amountTypeNullable = Amount::class.createType(nullable = true)
    val binaryValueTypeNullable = BinaryValue::class.createType(nullable = true)

}
