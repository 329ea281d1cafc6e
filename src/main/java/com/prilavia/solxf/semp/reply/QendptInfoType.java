package com.prilavia.solxf.semp.reply;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for qendpt-info-type complex type: the details of a queue, of which only
 * the max bind count is modelled.
 * 
 * <pre>
 * &lt;complexType name="qendpt-info-type">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="max-bind-count" type="{http://www.w3.org/2001/XMLSchema}unsignedInt" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "qendpt-info-type", propOrder = {
    "maxBindCount"
})
public class QendptInfoType {

    @XmlElement(name = "max-bind-count")
    @XmlSchemaType(name = "unsignedInt")
    protected Long maxBindCount;

    /**
     * Gets the value of the maxBindCount property.
     * 
     */
    public Long getMaxBindCount() {
        return maxBindCount;
    }

}
