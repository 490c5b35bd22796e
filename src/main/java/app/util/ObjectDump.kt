/*
 * Builds a text dump of an object by reflection and logs it, and gives KType predicates that test
 * types against the fixed types in TypeMappings. dumpObject first lists the primary constructor's
 * parameters in declaration order, with label and value columns sized from those same parameters.
 * It then lists any other public, non-abstract member properties. Collection properties show their
 * element count in the label. Most predicates accept either of two stored forms of the same type.
 */
package app.util

import app.logging.LoggerFactory2
import kotlin.reflect.KProperty1
import kotlin.reflect.KType
import kotlin.reflect.KVisibility
import kotlin.reflect.full.declaredMemberProperties
import kotlin.reflect.full.isSubtypeOf
import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.primaryConstructor
import kotlin.reflect.jvm.isAccessible
import kotlin.reflect.typeOf

/**
 * Only its declared return type, List<Any>, is used, as the reference type for isListType.
 */
private fun listOfAnyFn(): List<Any> = emptyList()

fun logObject(newObject: Any, tag: String) {
    LoggerFactory2.logger.log(tag, dumpObject(newObject))
}

/**
 * Label length plus two. A collection property called items that holds 3 elements gives
 * "items[3]", which is 8 + 2 = 10. A parameter with no matching property adds 0.
 */
private fun labelWidth(member: KProperty1<Any, *>?, obj: Any, name: String?) = when {
    member == null -> 0
    member.returnType.isSubtypeOf(typeOf<Collection<*>>()) -> {
        ("$name[${(member.get(obj) as Collection<*>).size}]").length + 2
    }
    else -> (name?.length ?: 0) + 2
}

/**
 * Collections count as 0, so their printed contents never widen the value column.
 */
private fun valueWidth(member: KProperty1<Any, *>?, obj: Any) = when {
    member == null || member.returnType.isSubtypeOf(typeOf<Collection<*>>()) -> 0
    else -> member.get(obj).toString().length
}

/**
 * Throws IllegalArgumentException when the class has no primary constructor. The text starts with
 * a blank line.
 */
fun dumpObject(newObject: Any) = StringBuilder().run {
    appendLine()
    val clazz = newObject.javaClass.kotlin
    val constructor = clazz.primaryConstructor
            ?: throw IllegalArgumentException("Class ${clazz.qualifiedName} must have a constructor")
    val params = constructor.parameters
    val props = clazz.declaredMemberProperties.onEach { it.isAccessible = true }    // the records keep theirs private
    // Unlike props, this also holds inherited members and is read without setting isAccessible.
    val allProps = clazz.memberProperties

    // Widths come only from constructor parameters; the later section reuses them. maxOfOrNull
    // yields 0 for a constructor with no parameters.
    val maxLabelWidth = params.maxOfOrNull { labelWidth(props.find { p -> p.name == it.name }, newObject, it.name) } ?: 0
    val maxValueWidth = params.maxOfOrNull { valueWidth(props.find { p -> p.name == it.name }, newObject) } ?: 0

    append("--------------${clazz.simpleName}----------------")
    appendLine()
    params.forEach { p ->
        val prop = props.find { it.name == p.name } ?: return@forEach
        // Keeps the text after the last dot, so kotlin.Int? is shown as Int?.
        val displayTypeParts = p.type.toString().split(".")
        val displayType = displayTypeParts[displayTypeParts.indices.last]

        when {
            prop.returnType.isSubtypeOf(typeOf<Collection<*>>()) -> {
                appendLine(("${p.name}[${(prop.get(newObject) as Collection<*>).size}]:")
                        .padEnd(maxLabelWidth) +
                        prop.get(newObject).toString().padStart(maxValueWidth) + " [$displayType]")
            }
            else -> appendLine("${p.name}:".padEnd(maxLabelWidth) +
                    prop.get(newObject).toString().padStart(maxValueWidth) + " [$displayType]")
        }
    }
    append("------------------------------")
    appendLine()
    // Only properties that aren't constructor parameters, shown with their full type name rather
    // than the shortened one.
    allProps.filter { p -> params.none { it.name == p.name } }.forEach {
        if (!it.isAbstract && it.visibility == KVisibility.PUBLIC) {
            appendLine("${it.name}:".padEnd(maxLabelWidth) +
                    it.get(newObject).toString().padStart(maxValueWidth) + " [${it.returnType}]")
        }
    }
    append("------------------------------")
    appendLine()
    toString()
}

val KType.isUnitType
    get() = this.isSubtypeOf(TypeMappings.unitType)

/**
 * The plain and Alt types are both non-nullable, so Boolean? fails this test; the same holds for
 * the Int, Long, String, Byte and Short checks.
 */
val KType.isBooleanType
    get() = this.isSubtypeOf(TypeMappings.booleanType) || this.isSubtypeOf(TypeMappings.booleanTypeAlt)

val KType.isIntType
    get() = this.isSubtypeOf(TypeMappings.intType) || this.isSubtypeOf(TypeMappings.intTypeAlt)

val KType.isLongType
    get() = this.isSubtypeOf(TypeMappings.longType) || this.isSubtypeOf(TypeMappings.longTypeAlt)

val KType.isStringType
    get() = this.isSubtypeOf(TypeMappings.stringType) || this.isSubtypeOf(TypeMappings.stringTypeAlt)

val KType.isByteType
    get() = this.isSubtypeOf(TypeMappings.byteType) || this.isSubtypeOf(TypeMappings.byteTypeAlt)

val KType.isShortType
    get() = this.isSubtypeOf(TypeMappings.shortType) || this.isSubtypeOf(TypeMappings.shortTypeAlt)

val KType.isByteArrayType
    get() = this.isSubtypeOf(TypeMappings.byteArrayType)

/**
 * Because List's element type is covariant, List<String> and MutableList<Int> match too, while a
 * Set does not.
 */
val KType.isListType
    get() = this.isSubtypeOf(::listOfAnyFn.returnType)

/**
 * Testing against the nullable variant accepts both UInt8 and UInt8?, since T is a subtype of T?.
 */
val KType.isUInt8Type
    get() = this.isSubtypeOf(TypeMappings.uint8Type) || this.isSubtypeOf(TypeMappings.uint8TypeNullable)

val KType.isUInt16Type
    get() = this.isSubtypeOf(TypeMappings.uint16Type) || this.isSubtypeOf(TypeMappings.uint16TypeNullable)

val KType.isAmountType
    get() = this.isSubtypeOf(TypeMappings.amountType) || this.isSubtypeOf(TypeMappings.amountTypeNullable)

val KType.isBinaryValueType
    get() = this.isSubtypeOf(TypeMappings.binaryValueType) || this.isSubtypeOf(TypeMappings.binaryValueTypeNullable)
