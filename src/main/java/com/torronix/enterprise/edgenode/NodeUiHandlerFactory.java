/*
 * Makes the handler of the node page: it asks for the configured credentials by HTTP basic
 * authentication on every request it gets, then renders the page at the chain's root and passes
 * other requests on.
 */
package com.torronix.enterprise.edgenode;

import com.google.common.html.HtmlEscapers;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import ratpack.handling.Context;
import ratpack.handling.Handler;

@Singleton
final class NodeUiHandlerFactory {

    /**
     * Whether the page lets the user edit the node's settings; DISABLED pages only show them.
     */
    enum Mode {
        DISABLED
    }

    private final NodeUiSupport support;

    @Inject
    NodeUiHandlerFactory(NodeUiSupport support) {
        this.support = support;
    }

    Handler create(String title, UiConfig.Credentials credentials, Mode mode) {
        byte[] expected = (credentials.username() + ":" + credentials.password()).getBytes(StandardCharsets.UTF_8);
        return ctx -> {
            // The expected value is built once per handler, as the UTF-8 bytes of
            // "username:password", the form a Basic header carries once its Base64 is decoded;
            // user "admin" with password "pw" expects "admin:pw", sent as "Basic YWRtaW46cHc=".
            if (!MessageDigest.isEqual(expected, givenCredentials(ctx))) {
                // A missing or malformed header yields an empty array, which never equals the
                // expected bytes because they hold at least the ":". So such a request gets the
                // challenge, which has the title as realm and asks the browser to send UTF-8.
                ctx.getResponse().getHeaders().set("WWW-Authenticate", "Basic realm=\"" + title + "\", charset=\"UTF-8\"");
                ctx.getResponse().status(401).send();
            } else if (!ctx.getPathBinding().getPastBinding().isEmpty()) {
                ctx.next();
            } else {
                // The status is fetched again on each request. Its HTML fragment is inserted
                // unescaped, while every other value on the page is escaped.
                support.statusMessageHtml().then(status -> ctx.getResponse()
                    .contentType("text/html;charset=UTF-8")
                    .send(page(title, status)));
            }
        };
    }

    private static byte[] givenCredentials(Context ctx) {
        String authorization = ctx.getRequest().getHeaders().get("Authorization");
        // The scheme is matched case-insensitively, so "basic " is accepted too; 6 is the length
        // of "Basic ".
        if (authorization == null || !authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
            return new byte[0];
        }
        try {
            return Base64.getDecoder().decode(authorization.substring(6).trim());
        } catch (IllegalArgumentException e) {
            return new byte[0];
        }
    }

    private String page(String title, String statusHtml) {
        String escapedTitle = escape(title);
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + escapedTitle + "</title></head><body>\n"
            + "<h1>" + escapedTitle + "</h1>\n<dl>\n"
            + "<dt>Name</dt><dd>" + escape(support.nodeName()) + "</dd>\n"
            + "<dt>Id</dt><dd>" + escape(support.nodeId()) + "</dd>\n"
            + "<dt>Version</dt><dd>" + escape(support.version()) + "</dd>\n"
            + "<dt>Connection</dt><dd class=\"status\">" + statusHtml + "</dd>\n"
            + "</dl>\n</body></html>\n";
    }

    private static String escape(String text) {
        return HtmlEscapers.htmlEscaper().escape(text);
    }
}
