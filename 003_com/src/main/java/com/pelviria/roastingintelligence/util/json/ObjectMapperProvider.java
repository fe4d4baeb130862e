package com.pelviria.roastingintelligence.util.json;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.ws.rs.ext.ContextResolver;
import jakarta.ws.rs.ext.Provider;

/**
 * Hands the given, pre-configured object mapper to the JAX-RS Jackson provider, so REST entities
 * are read and written with its settings.
 */
@Provider
public class ObjectMapperProvider implements ContextResolver<ObjectMapper> {

    private final ObjectMapper objectMapper;

    public ObjectMapperProvider(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    @Override
    public ObjectMapper getContext(Class<?> type) {
        // The same mapper is returned for every type, so the type argument is ignored.
        return objectMapper;
    }
}
