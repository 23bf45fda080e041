/*
 * Carries one share request as public mutable fields, so callers and tests set them directly
 * without any constructor.
 */
package com.pelrolix.novaapp.share;

import java.util.List;

/**
 * What the page hands to the share bridge as JSON. Any field may be absent.
 */
public class ShareLinkEntity {
    public String title;
    public String platform;
    public String link;
    public String img;
    public String video;
    public List<String> apks;
}
