package com.prilavia.solxf.semp.reply;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for spooled-message complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="spooled-message">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="message-id" type="{http://www.w3.org/2001/XMLSchema}unsignedLong"/>
 *         &lt;choice maxOccurs="unbounded" minOccurs="0">
 *           &lt;element name="date" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *           &lt;element name="redeliveries" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *           &lt;element name="publisher-id" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *           &lt;element name="sequence-number" type="{http://www.w3.org/2001/XMLSchema}unsignedLong" minOccurs="0"/>
 *           &lt;element name="attachment-size" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *           &lt;element name="content-size" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *           &lt;element name="expiry-time" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *           &lt;element name="dead-message-queue-eligible" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *           &lt;element name="message-sent" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *           &lt;element name="replicated" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *           &lt;element name="replicated-mate-message-id" type="{http://www.w3.org/2001/XMLSchema}unsignedLong" minOccurs="0"/>
 *         &lt;/choice>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "spooled-message", propOrder = {
    "messageId",
    "dateOrPublisherIdOrSequenceNumber"
})
public class SpooledMessage {

    // Required in the reply. unsignedLong can exceed Long.MAX_VALUE (up to 2^64-1), so it is held
    // as a BigInteger rather than a long.
    @XmlElement(name = "message-id", required = true)
    @XmlSchemaType(name = "unsignedLong")
    protected BigInteger messageId;
    // The schema's unbounded choice binds to a single list rather than one field per element. Each
    // entry is a JAXBElement whose name tells which element it is. Elements may repeat or be
    // absent, and the list keeps document order. Callers must check getName() and cast the value
    // to BigInteger, Integer, String or Boolean to match.
    @XmlElementRefs({
        @XmlElementRef(name = "sequence-number", type = JAXBElement.class),
        @XmlElementRef(name = "expiry-time", type = JAXBElement.class),
        @XmlElementRef(name = "replicated-mate-message-id", type = JAXBElement.class),
        @XmlElementRef(name = "content-size", type = JAXBElement.class),
        @XmlElementRef(name = "publisher-id", type = JAXBElement.class),
        @XmlElementRef(name = "redeliveries", type = JAXBElement.class),
        @XmlElementRef(name = "message-sent", type = JAXBElement.class),
        @XmlElementRef(name = "attachment-size", type = JAXBElement.class),
        @XmlElementRef(name = "date", type = JAXBElement.class),
        @XmlElementRef(name = "dead-message-queue-eligible", type = JAXBElement.class),
        @XmlElementRef(name = "replicated", type = JAXBElement.class)
    })
    protected List<JAXBElement<?>> dateOrPublisherIdOrSequenceNumber;

    /**
     * Gets the value of the messageId property.
     * 
     * @return
     *     possible object is
     *     {@link BigInteger }
     *     
     */
    public BigInteger getMessageId() {
        return messageId;
    }

    /**
     * Sets the value of the messageId property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *     
     */
    public void setMessageId(BigInteger value) {
        this.messageId = value;
    }

    /**
     * Gets the value of the dateOrPublisherIdOrSequenceNumber property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the dateOrPublisherIdOrSequenceNumber property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getDateOrPublisherIdOrSequenceNumber().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link JAXBElement }{@code <}{@link BigInteger }{@code >}
     * {@link JAXBElement }{@code <}{@link Integer }{@code >}
     * {@link JAXBElement }{@code <}{@link String }{@code >}
     * {@link JAXBElement }{@code <}{@link Boolean }{@code >}
     * 
     * 
     */
    public List<JAXBElement<?>> getDateOrPublisherIdOrSequenceNumber() {
        // Created on first access, so this never returns null. When the reply has no choice
        // elements, it returns an empty list.
        if (dateOrPublisherIdOrSequenceNumber == null) {
            dateOrPublisherIdOrSequenceNumber = new ArrayList<JAXBElement<?>>();
        }
        return this.dateOrPublisherIdOrSequenceNumber;
    }

}
