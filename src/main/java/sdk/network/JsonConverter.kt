/*
 * Converts between Kotlin/Java objects and JSON text using org.json and reflection. Serialization
 * walks a value recursively in toJsonValue, turning collections and arrays into JSONArray, maps
 * and plain objects into JSONObject, and enums into their names. Deserialization starts at
 * fromJson or fromJsonObject. First, instantiate builds an empty target and getSerializableFields
 * lists its instance fields up the superclass chain. Each matching JSON key then passes through
 * jsonToFieldValue and convertToType, which recurse back into fromJsonObject for nested objects.
 * Errors on single fields are swallowed, so one bad value leaves the rest of the object populated.
 */
package sdk.network

import java.lang.reflect.Field
import java.lang.reflect.ParameterizedType
import org.json.JSONArray
import org.json.JSONObject

/** Minimal reflection-based JSON converter (no third-party libs) */
object JsonConverter {

    /**
     * The result is the JSON text of the converted value. A top-level String comes back wrapped in
     * double quotes, and a number or boolean is printed with toString. Null becomes
     * JSONObject.NULL, whose text is "null".
     */
    fun toJsonString(any: Any?): String {
        val value = toJsonValue(any)
        return when (value) {
            is JSONObject -> value.toString()
            is JSONArray -> value.toString()
            is String -> "\"$value\""
            null -> "null"
            else -> value.toString()
        }
    }

    private fun toJsonValue(any: Any?): Any {
        return when {
            // Null maps to JSONObject.NULL so it can be put into arrays and maps as an explicit
            // JSON null.
            any == null -> JSONObject.NULL
            any is String || any is Number || any is Boolean -> any
            any is Enum<*> -> any.name
            // Elements are converted recursively, so a list of data objects becomes an array of
            // JSON objects in iteration order.
            any is Collection<*> -> JSONArray().apply { any.forEach { put(toJsonValue(it)) } }
            any is Array<*> -> JSONArray().apply { any.forEach { put(toJsonValue(it)) } }
            any is Map<*, *> -> JSONObject().apply {
                for ((k, v) in any) {
                    // Keys are stringified with toString, so a key of 7 becomes "7" and a null key
                    // becomes "null"; values recurse.
                    put(k.toString(), toJsonValue(v))
                }
            }
            else -> {
                // Any other type is treated as a data object: each non-static field from the class
                // and its superclasses becomes a key named after the field.
                val obj = JSONObject()
                val fields = getSerializableFields(any::class.java)
                for (field in fields) {
                    field.isAccessible = true
                    try {
                        val value = field.get(any)
                        // Null fields are left out of the object rather than written as JSON null.
                        // A field whose read or conversion throws is skipped silently.
                        if (value != null) {
                            obj.put(field.name, toJsonValue(value))
                        }
                    } catch (_: Exception) {
                    }
                }
                obj
            }
        }
    }

    /**
     * Returns a placeholder value for the given type: zero/false for common primitives,
     * a fresh instance for plain classes, otherwise null.
     */
    private fun defaultValue(clazz: Class<*>): Any? {
        return when {
            clazz == Int::class.javaPrimitiveType -> 0
            clazz == Long::class.javaPrimitiveType -> 0L
            clazz == Boolean::class.javaPrimitiveType -> false
            clazz == Double::class.javaPrimitiveType -> 0.0
            clazz == Float::class.javaPrimitiveType -> 0f
            // Remaining primitives such as byte, short and char get null, which makes a
            // constructor call with such a parameter fail in instantiate.
            clazz.isPrimitive -> null
            clazz == String::class.java -> null
            clazz.isEnum -> null
            clazz.isArray -> null
            Collection::class.java.isAssignableFrom(clazz) -> null
            Map::class.java.isAssignableFrom(clazz) -> null
            else -> {
                // For any other reference type, a no-arg constructor is used when present, even a
                // private one once made accessible.
                try {
                    // First the no-arg constructor, otherwise create without calling a constructor
                    val ctor = clazz.getDeclaredConstructor()
                    ctor.isAccessible = true
                    ctor.newInstance()
                } catch (_: Exception) {
                    try {
                        // Without a usable no-arg constructor, this looks up non-public static
                        // methods named getConstructorId and newInstance on ObjectStreamClass by
                        // reflection. The id is taken for Object and passed along with the target
                        // class. Any failure in lookup or invocation yields null.
                        val getConstructorIdMethod = java.io.ObjectStreamClass::class.java.getDeclaredMethod(
                            "getConstructorId",
                            Class::class.java
                        )
                        getConstructorIdMethod.isAccessible = true
                        val constructorId = getConstructorIdMethod.invoke(null, Any::class.java) as Long

                        val newInstanceMethod = java.io.ObjectStreamClass::class.java.getDeclaredMethod(
                            "newInstance",
                            Class::class.java,
                            Long::class.javaPrimitiveType
                        )
                        newInstanceMethod.isAccessible = true
                        newInstanceMethod.invoke(null, clazz, constructorId)
                    } catch (_: Exception) {
                        null
                    }
                }
            }

        }
    }


    /**
     * Input is trimmed first so that whitespace before "[" does not hide a top-level array, which
     * is refused. Malformed text makes the JSONObject constructor throw.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> fromJson(json: String, clazz: Class<T>): T {
        val trimmed = json.trim()
        if (trimmed.startsWith("[")) {
            throw IllegalArgumentException("JSON is an array; use fromJsonList.")
        }
        return fromJsonObject(JSONObject(trimmed), clazz) as T
    }

    /**
     * Tries four strategies in order and returns the first success: a static final INSTANCE field
     * (the singleton of a Kotlin object), the declared no-arg constructor, the ObjectStreamClass
     * path also used in defaultValue, and the public constructor with the most parameters. Only
     * the last step reports failure, wrapping its cause in a RuntimeException.
     */
    private fun instantiate(clazz: Class<*>): Any {
        try {
            val instanceField = clazz.declaredFields.find { it.name == "INSTANCE" }
            if (instanceField != null && instanceField.modifiers and java.lang.reflect.Modifier.STATIC != 0
                && instanceField.modifiers and java.lang.reflect.Modifier.FINAL != 0 ) {
                instanceField.isAccessible = true
                return instanceField.get(null)
            }
        } catch (_: Exception) {}

        try {
            val ctor = clazz.getDeclaredConstructor()
            ctor.isAccessible = true
            return ctor.newInstance()
        } catch (_: Exception) {}

        try {
            val getConstructorIdMethod = java.io.ObjectStreamClass::class.java.getDeclaredMethod(
                "getConstructorId", Class::class.java
            )
            getConstructorIdMethod.isAccessible = true
            val constructorId = getConstructorIdMethod.invoke(null, Any::class.java) as Long

            val newInstanceMethod = java.io.ObjectStreamClass::class.java.getDeclaredMethod(
                "newInstance", Class::class.java, Long::class.javaPrimitiveType
            )
            newInstanceMethod.isAccessible = true
            return newInstanceMethod.invoke(null, clazz, constructorId)!!
        } catch (_: Exception) {}

        // clazz.constructors lists only public constructors. For a constructor taking (Int, Long,
        // Boolean) the arguments become 0, 0L and false, and fromJsonObject then overwrites the
        // fields present in the JSON.
        try {
            // Take the constructor with the most parameters
            val ctor = clazz.constructors.maxByOrNull { it.parameterCount }
                ?: throw RuntimeException("No constructor found for ${clazz.name}")
            ctor.isAccessible = true

            val args = ctor.parameterTypes.map { defaultValue(it) }
            return ctor.newInstance(*args.toTypedArray())
        } catch (e: Exception) {
            throw RuntimeException("Could not instantiate ${clazz.name}", e)
        }
    }

    /**
     * A key absent from obj leaves its field as instantiate set it, and a key with no matching
     * field is ignored. If converting or setting one field throws, that field keeps its earlier
     * value and the loop continues.
     */
    @Suppress("UNCHECKED_CAST")
    fun fromJsonObject(obj: JSONObject, clazz: Class<*>): Any? {
        val dataObj = instantiate(clazz)
        val fields = getSerializableFields(clazz)
        for (field in fields) {
            if (obj.has(field.name)) {
                field.isAccessible = true
                val raw = obj.get(field.name)
                try {
                    val converted = jsonToFieldValue(raw, field)
                    field.set(dataObj, converted)
                } catch (_: Exception) {
                }
            }
        }
        return dataObj
    }

    /**
     * Chooses a conversion from the field's declared type, reading the field's generic signature
     * for collection element types and for map key and value types.
     */
    @Suppress("UNCHECKED_CAST")
    private fun jsonToFieldValue(raw: Any?, field: java.lang.reflect.Field): Any? {
        val type = field.type
        // JSON null gives the primitive default (0, 0L, false, 0.0, 0f) for primitive fields and
        // null for all others.
        if (raw == null || raw == JSONObject.NULL) {
            return if (type.isPrimitive) defaultValue(type) else null
        }
        return when {
            Collection::class.java.isAssignableFrom(type) && raw is JSONArray -> {
                // The element type is the first type argument when it is a plain Class. For a raw
                // field, a wildcard or a nested generic, the cast fails and elements are converted
                // toward Any, which leaves nested objects as JSONObject.
                val elementType = try {
                    val pt = field.genericType as ParameterizedType
                    pt.actualTypeArguments[0] as Class<*>
                } catch (e: Exception) {
                    Any::class.java
                }
                val list = ArrayList<Any?>()
                for (i in 0 until raw.length()) {
                    val element = raw.get(i)
                    list.add(convertToType(element, elementType))
                }
                list
            }

            // The array is created with the declared component type, so primitive arrays such as
            // IntArray are filled with values unboxed by Array.set.
            type.isArray && raw is JSONArray -> {
                val componentType = type.componentType
                val arr = java.lang.reflect.Array.newInstance(componentType, raw.length())
                for (i in 0 until raw.length()) {
                    val element = raw.get(i)
                    java.lang.reflect.Array.set(arr, i, convertToType(element, componentType))
                }
                arr
            }

            Map::class.java.isAssignableFrom(type) && raw is JSONObject -> {
                // Try to get the generic types (K,V)
                val (keyType, valueType) = try {
                    val pt = field.genericType as ParameterizedType
                    val args = pt.actualTypeArguments
                    // Type arguments that are not plain classes fall back to String keys and Any
                    // values.
                    val k = (args.getOrNull(0) as? Class<*>) ?: String::class.java
                    val v = (args.getOrNull(1) as? Class<*>) ?: Any::class.java
                    k to v
                } catch (e: Exception) {
                    String::class.java to Any::class.java
                }

                val map = mutableMapOf<Any?, Any?>()
                val keys = raw.keys()
                while (keys.hasNext()) {
                    val keyStr = keys.next()
                    val jsonVal = raw.get(keyStr)

                    // JSON keys are always strings, so for a Map<Int, ...> field the key "7" is
                    // parsed to 7 by convertToType, and an unparseable key becomes 0.
                    val kObj: Any? = when {
                        keyType == String::class.java -> keyStr
                        else -> convertToType(keyStr, keyType)
                    }
                    val vObj: Any? = convertToType(jsonVal, valueType)

                    map[kObj] = vObj
                }
                map
            }

            else -> convertToType(raw, type)
        }
    }

    /**
     * Coerces one JSON value to target. For example, with an Int target "42" gives 42 via
     * toIntOrNull, the Number 3.9 gives 3, and "abc" gives 0 because the parse fails.
     */
    private fun convertToType(value: Any?, target: Class<*>): Any? {
        if (value == null || value == JSONObject.NULL) {
            return if (target.isPrimitive) defaultValue(target) else null
        }
        val valStr = value.toString()

        // Constants are matched by exact name; an unknown name gives null.
        if (target.isEnum) {
            return target.enumConstants?.find { (it as Enum<*>).name == valStr }
        }

        when (target) {
            Int::class.javaPrimitiveType, Int::class.javaObjectType, Integer.TYPE -> {
                val num = value as? Number
                return num?.toInt() ?: valStr.toIntOrNull() ?: 0
            }
            Long::class.javaPrimitiveType, Long::class.javaObjectType, java.lang.Long.TYPE ->{
                val num = value as? Number
                return num?.toLong() ?: valStr.toLongOrNull() ?: 0L
            }
            Double::class.javaPrimitiveType, Double::class.javaObjectType, java.lang.Double.TYPE ->{
                val num = value as? Number
                return num?.toDouble() ?: valStr.toDoubleOrNull() ?: 0.0
            }
            Float::class.javaPrimitiveType, Float::class.javaObjectType, java.lang.Float.TYPE -> {
                val num = value as? Number
                return num?.toFloat() ?: valStr.toFloatOrNull() ?: 0f
            }
            Boolean::class.javaPrimitiveType, Boolean::class.javaObjectType, java.lang.Boolean.TYPE -> {
                // parseBoolean is true only for "true" in any letter case, so "yes" or 1 become
                // false.
                return (value as? Boolean) ?: java.lang.Boolean.parseBoolean(valStr)
            }
            String::class.java -> return valStr
        }

        // Reached only for targets not handled above. Array elements are converted with target
        // Any, so nested arrays become nested lists and nested objects stay JSONObject.
        if (value is JSONArray) {
            return value.let { j ->
                val list = ArrayList<Any?>()
                for (i in 0 until j.length()) {
                    list.add(convertToType(j.get(i), Any::class.java))
                }
                list
            }
        }
        // A JSON object aimed at a concrete class is deserialized recursively. With target Any or
        // a Map type it is returned as the raw JSONObject.
        if (!target.isPrimitive && value is JSONObject && target != Any::class.java && !Map::class.java.isAssignableFrom(target)) {
            return fromJsonObject(value, target)
        }
        // Anything else is returned unchanged. If it cannot be assigned to the field,
        // fromJsonObject catches the exception.
        return value
    }

    /**
     * Walks from clazz up through each superclass and stops before Object, so subclass fields come
     * first and inherited ones follow.
     */
    private fun getSerializableFields(clazz: Class<*>?): ArrayList<Field> {
        val allFields = ArrayList<Field>()
        var current = clazz
        while (current != null && current != Any::class.java) {
            allFields += current.declaredFields
            current = current.superclass
        }
        // Names containing "$" are excluded, dropping synthetic fields. Static fields are excluded
        // so that constants and companion references are not read or written.
        return allFields.filter { !it.name.contains("$") && (it.modifiers and java.lang.reflect.Modifier.STATIC) == 0 } as ArrayList<Field>
    }
}
