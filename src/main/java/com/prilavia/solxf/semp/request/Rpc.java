package com.prilavia.solxf.semp.request;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for the rpc element: a SEMP request, of which only the
 * <code>show queue</code> command is modelled.
 * 
 * <pre>
 * &lt;element name="rpc">
 *   &lt;complexType>
 *     &lt;sequence>
 *       &lt;element name="show" minOccurs="0">...&lt;/element>
 *     &lt;/sequence>
 *     &lt;attribute name="semp-version" use="required" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *   &lt;/complexType>
 * &lt;/element>
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "show"
})
@XmlRootElement(name = "rpc")
public class Rpc {

    protected Rpc.Show show;
    @XmlAttribute(name = "semp-version", required = true)
    protected String sempVersion;

    /**
     * Sets the value of the show property.
     * 
     */
    public void setShow(Rpc.Show value) {
        this.show = value;
    }

    /**
     * Gets the value of the sempVersion property.
     * 
     */
    public String getSempVersion() {
        return sempVersion;
    }

    /**
     * Sets the value of the sempVersion property.
     * 
     */
    public void setSempVersion(String value) {
        this.sempVersion = value;
    }


    /**
     * <p>Java class for the show element of a request.
     * 
     * <pre>
     * &lt;element name="show">
     *   &lt;complexType>
     *     &lt;sequence>
     *       &lt;element name="queue" minOccurs="0">...&lt;/element>
     *     &lt;/sequence>
     *   &lt;/complexType>
     * &lt;/element>
     * </pre>
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "queue"
    })
    public static class Show {

        protected Rpc.Show.Queue queue;

        /**
         * Sets the value of the queue property.
         * 
         */
        public void setQueue(Rpc.Show.Queue value) {
            this.queue = value;
        }


        /**
         * <p>Java class for the queue element of a show request.
         * 
         * <pre>
         * &lt;element name="queue">
         *   &lt;complexType>
         *     &lt;sequence>
         *       &lt;element name="name" type="{http://www.w3.org/2001/XMLSchema}string"/>
         *       &lt;element name="vpn-name" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
         *       &lt;element name="subscriptions" type="{}keywordType" minOccurs="0"/>
         *       &lt;element name="following" type="{}keywordType" minOccurs="0"/>
         *       &lt;element name="queue-name-index-param" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
         *       &lt;element name="vpn-id-index-param" type="{http://www.w3.org/2001/XMLSchema}unsignedInt" minOccurs="0"/>
         *       &lt;element name="subscription-index-param" type="{http://www.w3.org/2001/XMLSchema}unsignedLong" minOccurs="0"/>
         *       &lt;element name="count" type="{}keywordType" minOccurs="0"/>
         *       &lt;element name="num-elements" type="{http://www.w3.org/2001/XMLSchema}unsignedInt" minOccurs="0"/>
         *     &lt;/sequence>
         *   &lt;/complexType>
         * &lt;/element>
         * </pre>
         * 
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "name",
            "vpnName",
            "subscriptions",
            "following",
            "queueNameIndexParam",
            "vpnIdIndexParam",
            "subscriptionIndexParam",
            "count",
            "numElements"
        })
        public static class Queue {

            @XmlElement(required = true)
            protected String name;
            @XmlElement(name = "vpn-name")
            protected String vpnName;
            protected KeywordType subscriptions;
            protected KeywordType following;
            @XmlElement(name = "queue-name-index-param")
            protected String queueNameIndexParam;
            @XmlElement(name = "vpn-id-index-param")
            @XmlSchemaType(name = "unsignedInt")
            protected Long vpnIdIndexParam;
            @XmlElement(name = "subscription-index-param")
            @XmlSchemaType(name = "unsignedLong")
            protected BigInteger subscriptionIndexParam;
            protected KeywordType count;
            @XmlElement(name = "num-elements")
            @XmlSchemaType(name = "unsignedInt")
            protected Long numElements;

            /**
             * Sets the value of the name property.
             * 
             */
            public void setName(String value) {
                this.name = value;
            }

            /**
             * Sets the value of the vpnName property.
             * 
             */
            public void setVpnName(String value) {
                this.vpnName = value;
            }

            /**
             * Sets the value of the subscriptions property.
             * 
             */
            public void setSubscriptions(KeywordType value) {
                this.subscriptions = value;
            }

            /**
             * Sets the value of the following property.
             * 
             */
            public void setFollowing(KeywordType value) {
                this.following = value;
            }

            /**
             * Sets the value of the queueNameIndexParam property.
             * 
             */
            public void setQueueNameIndexParam(String value) {
                this.queueNameIndexParam = value;
            }

            /**
             * Sets the value of the vpnIdIndexParam property.
             * 
             */
            public void setVpnIdIndexParam(Long value) {
                this.vpnIdIndexParam = value;
            }

            /**
             * Sets the value of the subscriptionIndexParam property.
             * 
             */
            public void setSubscriptionIndexParam(BigInteger value) {
                this.subscriptionIndexParam = value;
            }

            /**
             * Sets the value of the count property.
             * 
             */
            public void setCount(KeywordType value) {
                this.count = value;
            }

            /**
             * Sets the value of the numElements property.
             * 
             */
            public void setNumElements(Long value) {
                this.numElements = value;
            }

        }

    }

}
