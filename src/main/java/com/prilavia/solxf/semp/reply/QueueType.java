package com.prilavia.solxf.semp.reply;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for queueType complex type: one queue of a show queue reply, of which the
 * name, details and subscriptions are modelled.
 * 
 * <pre>
 * &lt;complexType name="queueType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="name" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="info" type="{}qendpt-info-type" minOccurs="0"/>
 *         &lt;element name="subscriptions" minOccurs="0">
 *           &lt;complexType>
 *             &lt;sequence>
 *               &lt;element name="subscription" maxOccurs="unbounded" minOccurs="0">
 *                 &lt;complexType>
 *                   &lt;sequence>
 *                     &lt;element name="topic" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *                   &lt;/sequence>
 *                 &lt;/complexType>
 *               &lt;/element>
 *             &lt;/sequence>
 *           &lt;/complexType>
 *         &lt;/element>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "queueType", propOrder = {
    "name",
    "info",
    "subscriptions"
})
public class QueueType {

    @XmlElement(required = true)
    protected String name;
    protected QendptInfoType info;
    protected QueueType.Subscriptions subscriptions;

    /**
     * Gets the value of the name property.
     * 
     */
    public String getName() {
        return name;
    }

    /**
     * Gets the value of the info property.
     * 
     */
    public QendptInfoType getInfo() {
        return info;
    }

    /**
     * Gets the value of the subscriptions property.
     * 
     */
    public QueueType.Subscriptions getSubscriptions() {
        return subscriptions;
    }


    /**
     * <p>Java class for the subscriptions element of a queue.
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "subscription"
    })
    public static class Subscriptions {

        protected List<QueueType.Subscriptions.Subscription> subscription;

        /**
         * Gets the value of the subscription property.
         * 
         * <p>
         * This accessor method returns a reference to the live list,
         * not a snapshot, so there is no <CODE>set</CODE> method.
         * 
         */
        public List<QueueType.Subscriptions.Subscription> getSubscription() {
            if (subscription == null) {
                subscription = new ArrayList<QueueType.Subscriptions.Subscription>();
            }
            return this.subscription;
        }


        /**
         * <p>Java class for one subscription of a queue.
         * 
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "topic"
        })
        public static class Subscription {

            @XmlElement(required = true)
            protected String topic;

            /**
             * Gets the value of the topic property.
             * 
             */
            public String getTopic() {
                return topic;
            }

        }

    }

}
