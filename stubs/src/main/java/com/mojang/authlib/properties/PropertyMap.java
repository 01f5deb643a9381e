// Stand-in for Mojang authlib's com.mojang.authlib.properties.PropertyMap: a plain multimap of properties.
package com.mojang.authlib.properties;

import com.google.common.collect.ForwardingMultimap;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;

public class PropertyMap extends ForwardingMultimap<String, Property> {
    private final Multimap<String, Property> entries = LinkedHashMultimap.create();

    @Override
    protected Multimap<String, Property> delegate() {
        return entries;
    }
}
