package org.pelviria.roastingintelligence.util;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.commons.collections4.iterators.EnumerationIterator;
import org.apache.commons.collections4.iterators.IteratorChain;
import org.apache.commons.collections4.iterators.IteratorEnumeration;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Basis for the i18n mechanism implemented here in Java space is an AliasResourceBundle, which is a ResourceBundle
 * that allows to declare aliases from keys given as parameters to {@link ResourceBundle#getString(String)}, to the
 * keys actually searched for in the resource bundle. When an alias exists, it will look up in the parent resource
 * bundle using the target key.
 * </p>
 * <p>
 * In case the parent resource bundle does not contain the target key of an alias, the target key itself is
 * returned, since we should not prevent the internationalization from working just because one key is missing.
 * </p>
 */
public final class AliasResourceBundle extends ResourceBundle {

    private final Logger logger = LoggerFactory.getLogger(AliasResourceBundle.class);
    private final Map<String, String> _aliases = new HashMap<>();

    /**
     * @param parent non <code>null</code> <code>ResourceBundle</code> to which the same keys should be mapped to
     * those passed to this <code>AliasResourceBundle</code>.
     */
    public AliasResourceBundle(ResourceBundle parent) {
        // this makes the parent field have a non null value
        this.setParent(parent);
    }

    /**
     * Handling this method is enough, since the <code>getString</code> & <code>getStringArray</code> always make use
     * of this one.
     *
     * @return <code>null</code> when this <code>AliasResourceBundle</code> does not contain the key requested,
     * the value returned by the parent resource bundle on the alias or the target key if none was found.
     */
    @Override
    protected Object handleGetObject(String key) {
        // Only aliased keys are answered here; returning null for others lets ResourceBundle fall
        // through to the parent.
        if (_aliases.containsKey(key)) {
            final String name = _aliases.get(key);
            if (parent.containsKey(name)) {
                return parent.getObject(name);
            }
            if (logger.isTraceEnabled()) {
                logger.trace("Missing key {} for alias {}", name, key);
            }
            return name; // little hack for missing values
        }
        return null;
    }

    /**
     * @return The enumeration of keys represented by this <code>AliasResourceBundle</code>, which is the combination of
     * the keys represented by its parent resource bundle and the keys it has aliased to those.
     */
    @Override
    public Enumeration<String> getKeys() {
        // Alias keys come first, then parent keys; a key present in both is listed twice.
        Iterator<String> elements = _aliases.keySet().iterator();
        if (parent != null) {
            elements = new IteratorChain<>(elements, new EnumerationIterator<>(parent.getKeys()));
        }
        return new IteratorEnumeration<>(elements);
    }

    /**
     * @return An {@link Alias} mapper that can be used to declare which keys in the parent resource bundle are
     * represented by <code>alias</code>.
     */
    public Alias alias(String alias) {
        return new Alias(alias);
    }

    public Alias alias(Enum<?> key) {
        return new Alias(key.name());
    }

    /**
     * The class simple name is appended to the alias with no separator, so alias "label" for class
     * Foo becomes "labelFoo".
     */
    public Alias alias(String alias, Class<? extends MeasurementSourceFactory> cls) {
        return new Alias(alias+cls.getSimpleName());
    }

    /**
     * Utility class used to declare aliases in a more user friendly way. An example usage goes like this:
     * <pre>
     * aliasable.alias("alias").m_("key");
     * </pre>
     */
    public final class Alias {
        private final String _alias;

        private Alias(String alias) {
            if (alias == null) {
                throw new NullPointerException();
            }
            this._alias = alias;
        }

        /**
         * A second call for the same alias replaces the earlier target key.
         */
        public void m_(String key) {
            if (key == null) {
                throw new NullPointerException();
            }
            _aliases.put(_alias, key);
        }
    }
}
