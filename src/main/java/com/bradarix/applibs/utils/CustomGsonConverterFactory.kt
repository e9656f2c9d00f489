/*
 * Plugs Gson into Retrofit while unwrapping a JSON envelope from responses. responseBodyConverter
 * returns, for any type, a converter that checks the envelope's status. It throws
 * RemoteApiException on a nonzero status; otherwise it decodes the result field with the Gson
 * adapter for that type. requestBodyConverter builds Retrofit's own Gson request converter by
 * reflection, so request bodies carry no envelope.
 */
package com.bradarix.applibs.utils

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.TypeAdapter
import com.google.gson.reflect.TypeToken

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Type

import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Converter
import retrofit2.Retrofit

/**
 * Factory for [com.google.gson.Gson] which provides better handling for error messages by the API.
 */
class CustomGsonConverterFactory(private val gson: Gson) : Converter.Factory() {
    override fun responseBodyConverter(
        type: Type?,
        annotations: Array<Annotation?>?,
        retrofit: Retrofit?
    ): Converter<ResponseBody, *>? {
        // Never returns null, so Retrofit does not fall through to later factories for any
        // response type.
        val adapter: TypeAdapter<*> = gson.getAdapter(TypeToken.get(type))
        return CustomGsonResponseBodyConverter(gson, adapter)
    }

    override fun requestBodyConverter(
        type: Type?,
        parameterAnnotations: Array<Annotation?>?,
        methodAnnotations: Array<Annotation?>?,
        retrofit: Retrofit?
    ): Converter<*, RequestBody>? {
        val adapter: TypeAdapter<*> = gson.getAdapter(TypeToken.get(type))
        try {
            // That converter class is not public, so its constructor is made accessible and called
            // by reflection.
            val cls = Class.forName("retrofit2.converter.gson.GsonRequestBodyConverter")
            val constructor = cls.getDeclaredConstructor(Gson::class.java, TypeAdapter::class.java)
            constructor.isAccessible = true
            return constructor.newInstance(gson,adapter) as Converter<*, RequestBody>
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
        } catch (e: NoSuchMethodException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        } catch (e: InstantiationException) {
            e.printStackTrace()
        } catch (e: InvocationTargetException) {
            e.printStackTrace()
        }
        // Reached only after a logged reflection failure; null tells Retrofit this factory cannot
        // convert the type.
        return null
    }

    internal class CustomGsonResponseBodyConverter<T>(private val gson: Gson, private val adapter: TypeAdapter<T>) : Converter<ResponseBody, T> {
        override fun convert(value: ResponseBody?): T? {
            try {
                val jsonObject = gson.getAdapter(JsonObject::class.java).read(gson.newJsonReader(value?.charStream())) as JsonObject
                // For {"status":3,"err_msg":"x"} this throws RemoteApiException(3, "x"); a missing
                // status makes get return null and asInt fail.
                val status: Int = jsonObject.get("status").asInt
                if (status != 0) {
                    throw RemoteApiException(status, jsonObject.get("err_msg").asString)
                }
                if (jsonObject.has("result")) {
                    // For {"status":0,"result":{"id":1}} the element {"id":1} is decoded by
                    // adapter.
                    val jsonElement: JsonElement? = jsonObject.get("result")
                    // A JSON null result yields an empty value of T instead of null: an empty string
                    // for a String, else T read from an empty object.
                    return if (jsonElement!!.isJsonNull) {
                        if (adapter === gson.getAdapter(String::class.java)) "" as T else adapter.fromJsonTree(JsonObject())
                    } else adapter.fromJsonTree(jsonElement)
                } else {
                    throw JsonParseException("Cann't parse obj :$jsonObject")
                }
            } catch (je: JsonParseException) {
                // Only JsonParseException is logged, then rethrown; the finally block closes the
                // body on every path.
                je.printStackTrace()
                throw je
            } finally {
                if (value != null) {
                    value.close()
                }
            }
        }

    }
}
