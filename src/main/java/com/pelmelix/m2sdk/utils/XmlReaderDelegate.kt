/*
 * Wraps another XmlReader and forwards every call to it. The exceptions are element local names,
 * element prefixes, attribute prefixes and attribute local names, which are returned in lowercase
 * via Kotlin's locale-independent lowercase(). The wrapper keeps no state of its own: each
 * property reads the wrapped reader's current event, and next, nextTag and forEachRemaining
 * advance that same reader. Namespace URIs, text, values and the QName-returning members are
 * passed through unchanged. So name.localPart can differ in case from localName.
 */
package com.pelmelix.m2sdk.utils

import nl.adaptivity.xmlutil.EventType
import nl.adaptivity.xmlutil.IterableNamespaceContext
import nl.adaptivity.xmlutil.Namespace
import nl.adaptivity.xmlutil.XmlReader
import java.util.function.Consumer
import javax.xml.namespace.QName

@Suppress("REDUNDANT_OVERRIDE")
class XmlReaderDelegate(val delegate: XmlReader) : XmlReader {

    override fun hasNext(): Boolean = delegate.hasNext()

    override fun next(): EventType = delegate.next()

    /**
     * An element written as "Device" is reported here as "device". The name property below still
     * gives the original casing.
     */
    override val localName: String
        get() = delegate.localName.lowercase()

    override val namespaceURI: String
        get() = delegate.namespaceURI

    override val prefix: String
        get() = delegate.prefix.lowercase()

    override val text: String
        get() = delegate.text

    override fun close() = delegate.close()

    override val eventType: EventType
        get() = delegate.eventType

    override val namespaceContext: IterableNamespaceContext
        get() = delegate.namespaceContext

    override val locationInfo: String?
        get() = delegate.locationInfo

    /**
     * This is not lowercased, so code that mixes name and localName can see two spellings of the
     * same element.
     */
    override val name: QName
        get() = delegate.name

    override val depth: Int
        get() = delegate.depth

    override val attributeCount: Int
        get() = delegate.attributeCount

    override val isStarted: Boolean
        get() = delegate.isStarted

    override fun getAttributeValue(index: Int): String = delegate.getAttributeValue(index)

    /**
     * The localName argument goes to the wrapped reader as given. A lowercase lookup therefore
     * matches only if the attribute is lowercase in the source, even though getAttributeLocalName
     * reports it in lowercase.
     */
    override fun getAttributeValue(namespaceUri: String?, localName: String): String? = delegate.getAttributeValue(namespaceUri, localName)

    /**
     * Returns the original casing, unlike getAttributeLocalName and getAttributePrefix.
     */
    override fun getAttributeName(index: Int): QName = delegate.getAttributeName(index)

    override fun getNamespaceURI(prefix: String): String? = delegate.getNamespaceURI(prefix)

    override fun getNamespacePrefix(namespaceUri: String): String? = delegate.getNamespacePrefix(namespaceUri)

    override fun require(type: EventType, namespaceUri: String?, localName: String?) = delegate.require(type, namespaceUri, localName)

    override fun isWhitespace(): Boolean = delegate.isWhitespace()

    override fun isCharacters(): Boolean = delegate.isCharacters()

    override fun isEndElement(): Boolean = delegate.isEndElement()

    override fun isStartElement(): Boolean = delegate.isStartElement()

    override val namespaceDecls: List<Namespace>
        get() = delegate.namespaceDecls

    override val piTarget: String
        get() = delegate.piTarget

    override val piData: String
        get() = delegate.piData

    override val encoding: String?
        get() = delegate.encoding

    override val version: String?
        get() = delegate.version

    override val standalone: Boolean?
        get() = delegate.standalone

    /**
     * Lowercased to match the element prefix property. getAttributeNamespace next to it is left as
     * is.
     */
    override fun getAttributePrefix(index: Int): String = delegate.getAttributePrefix(index).lowercase()

    override fun getAttributeNamespace(index: Int): String = delegate.getAttributeNamespace(index)

    /**
     * Lowercased, so names taken from here will not always work as keys for the getAttributeValue
     * overloads, which compare against the source casing.
     */
    override fun getAttributeLocalName(index: Int): String = delegate.getAttributeLocalName(index).lowercase()

    override fun getAttributeValue(name: QName): String? = delegate.getAttributeValue(name)

    override fun require(type: EventType, name: QName?) = delegate.require(type, name)

    /**
     * Iteration runs on the wrapped reader, so calls on the wrapper and on the delegate move
     * through one shared event stream.
     */
    override fun forEachRemaining(action: Consumer<in EventType>) = delegate.forEachRemaining(action)

    override fun nextTag(): EventType = delegate.nextTag()
}
