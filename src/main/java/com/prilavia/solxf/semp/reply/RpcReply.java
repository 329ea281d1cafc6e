package com.prilavia.solxf.semp.reply;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.w3c.dom.Element;

/**
 * <p>Java class for the rpc-reply element: the reply to a SEMP request, of which only the
 * <code>show queue</code> reply is modelled.
 * 
 * <pre>
 * &lt;element name="rpc-reply">
 *   &lt;complexType>
 *     &lt;sequence>
 *       &lt;choice>
 *         &lt;element name="rpc">...&lt;/element>
 *         &lt;element name="parse-error" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="permission-error" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="limit-error" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/choice>
 *       &lt;element name="more-cookie" minOccurs="0">...&lt;/element>
 *       &lt;element name="execute-result" minOccurs="0">...&lt;/element>
 *     &lt;/sequence>
 *     &lt;attribute name="semp-version" use="required" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *   &lt;/complexType>
 * &lt;/element>
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "rpc",
    "parseError",
    "permissionError",
    "limitError",
    "moreCookie",
    "executeResult"
})
@XmlRootElement(name = "rpc-reply")
public class RpcReply {

    protected RpcReply.Rpc rpc;
    @XmlElement(name = "parse-error")
    protected String parseError;
    @XmlElement(name = "permission-error")
    protected String permissionError;
    @XmlElement(name = "limit-error")
    protected String limitError;
    @XmlElement(name = "more-cookie")
    protected RpcReply.MoreCookie moreCookie;
    @XmlElement(name = "execute-result")
    protected RpcReply.ExecuteResult executeResult;
    @XmlAttribute(name = "semp-version", required = true)
    protected String sempVersion;

    /**
     * Gets the value of the rpc property.
     * 
     */
    public RpcReply.Rpc getRpc() {
        return rpc;
    }

    /**
     * Gets the value of the parseError property.
     * 
     */
    public String getParseError() {
        return parseError;
    }

    /**
     * Gets the value of the permissionError property.
     * 
     */
    public String getPermissionError() {
        return permissionError;
    }

    /**
     * Gets the value of the limitError property.
     * 
     */
    public String getLimitError() {
        return limitError;
    }

    /**
     * Gets the value of the moreCookie property.
     * 
     */
    public RpcReply.MoreCookie getMoreCookie() {
        return moreCookie;
    }

    /**
     * Gets the value of the executeResult property.
     * 
     */
    public RpcReply.ExecuteResult getExecuteResult() {
        return executeResult;
    }

    /**
     * Gets the value of the sempVersion property.
     * 
     */
    public String getSempVersion() {
        return sempVersion;
    }


    /**
     * <p>Java class for the execute-result element.
     * 
     * <pre>
     * &lt;element name="execute-result">
     *   &lt;complexType>
     *     &lt;attribute name="code" use="required" type="{http://www.w3.org/2001/XMLSchema}string"/>
     *   &lt;/complexType>
     * &lt;/element>
     * </pre>
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class ExecuteResult {

        @XmlAttribute(name = "code", required = true)
        protected String code;

        /**
         * Gets the value of the code property, "ok" on success.
         * 
         */
        public String getCode() {
            return code;
        }

    }


    /**
     * <p>Java class for the more-cookie element: holds the request that fetches the next
     * page of a paged reply.
     * 
     * <pre>
     * &lt;element name="more-cookie">
     *   &lt;complexType>
     *     &lt;sequence>
     *       &lt;any processContents="skip"/>
     *     &lt;/sequence>
     *   &lt;/complexType>
     * &lt;/element>
     * </pre>
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "any"
    })
    public static class MoreCookie {

        @XmlAnyElement
        protected Element any;

        /**
         * Gets the value of the any property.
         * 
         */
        public Element getAny() {
            return any;
        }

    }


    /**
     * <p>Java class for the rpc element of a reply.
     * 
     * <pre>
     * &lt;element name="rpc">
     *   &lt;complexType>
     *     &lt;sequence>
     *       &lt;element name="show" minOccurs="0">...&lt;/element>
     *     &lt;/sequence>
     *   &lt;/complexType>
     * &lt;/element>
     * </pre>
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "show"
    })
    public static class Rpc {

        protected RpcReply.Rpc.Show show;

        /**
         * Gets the value of the show property.
         * 
         */
        public RpcReply.Rpc.Show getShow() {
            return show;
        }


        /**
         * <p>Java class for the show element of a reply.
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

            protected RpcReply.Rpc.Show.Queue queue;

            /**
             * Gets the value of the queue property.
             * 
             */
            public RpcReply.Rpc.Show.Queue getQueue() {
                return queue;
            }


            /**
             * <p>Java class for the queue element of a show reply.
             * 
             * <pre>
             * &lt;element name="queue">
             *   &lt;complexType>
             *     &lt;sequence>
             *       &lt;element name="queues" minOccurs="0">
             *         &lt;complexType>
             *           &lt;sequence>
             *             &lt;element name="queue" type="{}queueType" maxOccurs="unbounded" minOccurs="0"/>
             *           &lt;/sequence>
             *         &lt;/complexType>
             *       &lt;/element>
             *     &lt;/sequence>
             *   &lt;/complexType>
             * &lt;/element>
             * </pre>
             * 
             */
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", propOrder = {
                "queues"
            })
            public static class Queue {

                protected RpcReply.Rpc.Show.Queue.Queues queues;

                /**
                 * Gets the value of the queues property.
                 * 
                 */
                public RpcReply.Rpc.Show.Queue.Queues getQueues() {
                    return queues;
                }


                /**
                 * <p>Java class for the queues element: the queues the show request matched.
                 * 
                 */
                @XmlAccessorType(XmlAccessType.FIELD)
                @XmlType(name = "", propOrder = {
                    "queue"
                })
                public static class Queues {

                    protected List<QueueType> queue;

                    /**
                     * Gets the value of the queue property.
                     * 
                     * <p>
                     * This accessor method returns a reference to the live list,
                     * not a snapshot, so there is no <CODE>set</CODE> method.
                     * 
                     */
                    public List<QueueType> getQueue() {
                        if (queue == null) {
                            queue = new ArrayList<QueueType>();
                        }
                        return this.queue;
                    }

                }

            }

        }

    }

}
