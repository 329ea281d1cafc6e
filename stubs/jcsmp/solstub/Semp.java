// Stand-in for a Solace broker's SEMP responder (no real broker runs here): answers the
// "show queue" requests sent on #SEMP/<router>/SHOW from the router's own state.
package solstub;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Serves {@code <rpc><show><queue>}: name, optional vpn-name, and the keywords subscriptions,
 * count (with num-elements) and following (with subscription-index-param, the 0-based index of the
 * last entry already fetched). Replies with the queue's max-bind-count and, when asked, its
 * subscriptions; a full page carries a more-cookie. A reply over the router's limit is a
 * limit-error, a request in another semp-version or of another shape a parse-error.
 */
final class Semp {

    private Semp() {
    }

    /** The reply XML for a request; called holding the router's monitor. */
    static byte[] reply(Router router, byte[] request) {
        String version = router.sempVersion();
        Element rpc;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            rpc = f.newDocumentBuilder().parse(new ByteArrayInputStream(request == null ? new byte[0] : request))
                    .getDocumentElement();
        } catch (Exception e) {
            return error(version, "parse-error", "Malformed request: " + e.getMessage());
        }
        if (!rpc.getTagName().equals("rpc") || !version.equals(rpc.getAttribute("semp-version"))) {
            return error(version, "parse-error", "Unsupported request '" + rpc.getTagName() + "' semp-version '"
                    + rpc.getAttribute("semp-version") + "' (router speaks '" + version + "')");
        }
        Element query = child(child(rpc, "show"), "queue");
        String name = text(query, "name");
        if (name == null) {
            return error(version, "parse-error", "Unsupported request: only 'show queue <name>' is served");
        }
        String vpn = text(query, "vpn-name");
        boolean withSubscriptions = child(query, "subscriptions") != null;
        boolean paged = child(query, "count") != null;
        long max = Long.MAX_VALUE;
        int from = 0;
        try {
            if (paged) {
                max = Long.parseLong(text(query, "num-elements"));
            }
            if (child(query, "following") != null) {
                from = Integer.parseInt(text(query, "subscription-index-param")) + 1;
            }
        } catch (NumberFormatException e) {
            return error(version, "parse-error", "Bad num-elements or subscription-index-param: " + e.getMessage());
        }
        if (max < 1 || from < 0) {
            return error(version, "parse-error", "num-elements must be at least 1, subscription-index-param at least 0");
        }
        List<String> all = vpn == null || vpn.equals(router.vpn()) ? router.queueSubscriptions(name) : null;
        List<String> rows = Collections.emptyList();
        if (all != null && withSubscriptions) {
            int start = Math.min(from, all.size());
            rows = all.subList(start, (int) Math.min(all.size(), start + Math.min(max, all.size())));
        }
        if (rows.size() > router.sempReplyLimit()) {
            return error(version, "limit-error", "The reply would hold " + rows.size()
                    + " entries, over the limit of " + router.sempReplyLimit());
        }
        StringBuilder b = new StringBuilder("<rpc-reply semp-version=\"").append(esc(version))
                .append("\"><rpc><show><queue><queues>");
        if (all != null) {
            // Every queue reports the same max-bind-count, Router.MAX_BIND_COUNT, in this stub,
            // unlike a Solace broker, whose SEMP reply gives the value configured on that queue.
            b.append("<queue><name>").append(esc(name)).append("</name><info><max-bind-count>")
                    .append(Router.MAX_BIND_COUNT).append("</max-bind-count></info>");
            if (withSubscriptions) {
                b.append("<subscriptions>");
                for (String topic : rows) {
                    b.append("<subscription><topic>").append(esc(topic)).append("</topic></subscription>");
                }
                b.append("</subscriptions>");
            }
            b.append("</queue>");
        }
        b.append("</queues></queue></show></rpc>");
        if (paged && rows.size() == max) {
            b.append("<more-cookie><rpc><show><queue><name>").append(esc(name)).append("</name><vpn-name>")
                    .append(esc(router.vpn())).append("</vpn-name><subscriptions/><count/><num-elements>").append(max)
                    .append("</num-elements><following/><queue-name-index-param>").append(esc(name))
                    .append("</queue-name-index-param><vpn-id-index-param>").append(router.vpnId())
                    .append("</vpn-id-index-param><subscription-index-param>").append(from + rows.size() - 1)
                    .append("</subscription-index-param></queue></show></rpc></more-cookie>");
        }
        b.append("<execute-result code=\"ok\"/></rpc-reply>");
        return b.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] error(String version, String element, String text) {
        return ("<rpc-reply semp-version=\"" + esc(version) + "\"><" + element + ">" + esc(text) + "</" + element
                + "></rpc-reply>").getBytes(StandardCharsets.UTF_8);
    }

    private static Element child(Element parent, String name) {
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals(name)) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String text(Element parent, String name) {
        Element e = child(parent, name);
        return e == null ? null : e.getTextContent().trim();
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
