/*
 * Maps JSON to and from Java method parameters and return values, using reflected parameter and
 * generic types. readMultipleValues fills an argument array from a request body, and
 * readSingleValue converts one value. writeSingleValue writes a result to a stream or as one field
 * of an open generator. Each path resolves its Jackson JavaType through getJavaType, which caches
 * results in a static map shared by every instance. registerThrowableModule changes how the
 * wrapped mapper serializes exceptions.
 */
package com.nortetix.mirror.model;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.BeanPropertyWriter;
import com.fasterxml.jackson.databind.ser.BeanSerializerModifier;
import com.nortetix.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

/**
 * <p>Functions to help serialize input and output data with 0, 1, or multiple values in/out, all using named parameters.</p>
 * <p>For functions with multiple parameters, delegate classes must be compiled with the -parameters compiler flag so that
 * the parameter names are available; otherwise parameters are only named by position (arg0, arg1, etc.).</p>
 */ 
public class JacksonUtils {
	private static final Logger log = Logger.getLogger( JacksonUtils.class.getName() );

	/**
	 * The map is static, so instances built on different mappers share entries created by
	 * whichever mapper first resolved a type; access is guarded by synchronizing on the map
	 * itself.
	 */
	private static final Map<TypeCacheEntry,JavaType> jsonTypeCache = new HashMap<>();

	public final ObjectMapper objectMapper;

	public JacksonUtils( ObjectMapper objectMapper ) {
		this.objectMapper = objectMapper;
	}

	/**
	 * With one parameter the whole body is that value; otherwise the body must be an object keyed
	 * by parameter name. Returns the keys that matched no parameter: params (name, count) with
	 * {"name":"x","count":2,"extra":1} fill ["x",2] and return {"extra"}. Parameters missing from
	 * the input keep their slot in paramValues unchanged.
	 */
	public Set<String> readMultipleValues( Parameter[] params, Object[] paramValues, InputStream input ) throws IOException {
		final Set<String> result;
		if ( params.length == 1 ) {
			paramValues[0] = readSingleValue( params[0].getType(), params[0].getParameterizedType(), IOUtils.inputStreamAsBytes( input ) );
			result = Collections.emptySet();
		} else {
			final JsonNode inputNode = objectMapper.readTree( input );
			List<String> jsonParamNames = new LinkedList<>();
			inputNode.fieldNames().forEachRemaining( jsonParamNames::add );
			result = new HashSet<>( jsonParamNames );
			for ( int n = 0; n < params.length; n++ ) {
				final String paramName = params[n].getName();
				if ( inputNode.has( paramName ) ) {
					final JsonNode paramNode = inputNode.get( paramName );
					result.remove( paramName );
					paramValues[n] = readSingleValue( params[n].getType(), params[n].getParameterizedType(), paramNode );
				} else if ( n == 0 && "arg0".equals( paramName ) ) {
					// A first parameter literally named arg0 that is absent from the input means
					// parameter names were not compiled in, so matching by name cannot work.
					throw new RuntimeException( "The parameter names are not available in the bytecode; delegate class must be compiled with the -parameters compiler flag." );
				}
			}
		}
		return result;
	}

	/**
	 * Empty or null input gives null rather than an error.
	 */
	public Object readSingleValue( Class<?> rawClass, Type genericType, byte[] input ) throws IOException {
		if ( input == null || input.length == 0 ) {
			return null;
		}
		try {
			return objectMapper.readerFor( getJavaType( rawClass, genericType ) ).readValue( input );
		} catch ( Exception e ) {
			// For a Serializable parameter a failed typed read is retried as a plain Object (maps,
			// lists, scalars); if that also fails, the first exception is thrown.
			if ( rawClass == Serializable.class ) {
				log.fine( "Failed to parse as an object of type " + genericType + "; will try as a raw Object" );
				try {
					return objectMapper.readValue( input, Object.class );
				} catch ( Exception e1 ) {
					// fall through and rethrow the original exception
				}
			}
			throw e;
		}
	}

	public <T> T readSingleValue( Class<T> rawClass, Type genericType, JsonNode node ) throws IOException {
		return objectMapper.readerFor( getJavaType( rawClass, genericType ) ).readValue( node );
	}

	/**
	 * Drops the cause property from every Throwable subclass's serialized properties, so written
	 * exceptions omit their cause chain; it changes the shared mapper for all later use.
	 */
	public void registerThrowableModule() {
		SimpleModule result = new SimpleModule();
		result.setSerializerModifier( new BeanSerializerModifier() {
			@Override
			public List<BeanPropertyWriter> changeProperties( SerializationConfig config, BeanDescription beanDesc,
			                                                  List<BeanPropertyWriter> beanProperties ) {
				if ( Throwable.class.isAssignableFrom( beanDesc.getBeanClass() ) ) {
					return beanProperties.stream()
							.filter( property -> !"cause".equals( property.getName() ) )
							.collect( Collectors.toCollection( ArrayList::new ) );
				}
				return beanProperties;
			}
		} );
		objectMapper.registerModule( result );
	}

	/**
	 * Cache key pairing the raw class with the generic type, because List<String> and
	 * List<Integer> share a raw class but need different JavaTypes.
	 */
	private static class TypeCacheEntry {
		private final Class<?> rawType;
		private final Type parameterizedType;

		public TypeCacheEntry( Class<?> rawType, Type parameterizedType ) {
			this.rawType = rawType;
			this.parameterizedType = parameterizedType;
		}

		@Override
		public boolean equals( Object o ) {
			if ( this == o ) return true;

			if ( o == null || getClass() != o.getClass() ) return false;

			TypeCacheEntry entry = (TypeCacheEntry) o;

			return rawType.equals( entry.rawType ) && Objects.equals( parameterizedType, entry.parameterizedType );
		}

		@Override
		public int hashCode() {
			return Objects.hash( rawType, parameterizedType );
		}
	}

	/**
	 * Only Collection and Map generics are honoured, with element, key and value types resolved
	 * recursively, e.g. List<Map<String,Integer>> becomes a collection of a String-to-Integer map
	 * type. Any other type is built from its raw class alone. The recursive calls re-enter the
	 * same monitor, which Java allows.
	 */
	private JavaType getJavaType( Class<?> rawType, @Nullable final Type parameterizedType ) {
		synchronized ( jsonTypeCache ) {
			final TypeCacheEntry key = new TypeCacheEntry( rawType, parameterizedType );
			JavaType result = jsonTypeCache.get( key );
			if ( result == null ) {
				if ( parameterizedType instanceof ParameterizedType && Collection.class.isAssignableFrom( rawType ) ) {
					Type[] collectionType = ( (ParameterizedType) parameterizedType ).getActualTypeArguments();
					JavaType javaType = getJavaType( ( collectionType[0] instanceof ParameterizedType ? (Class<?>) ( (ParameterizedType) collectionType[0] ).getRawType() : (Class<?>) collectionType[0] ), collectionType[0] );
					try {
						result = objectMapper.getTypeFactory().constructCollectionType( (Class<? extends Collection<?>>) rawType, javaType );
						jsonTypeCache.put( key, result );
						return result;
					} catch ( Exception e ) {
						// If the collection type cannot be built, control falls through to
						// constructType below, so the elements lose their declared type.
						log.log( Level.WARNING, "Could not create collection type, will fall back to getTypeFactory().constructType( rawType )" );
					}
				} else if ( parameterizedType instanceof ParameterizedType && Map.class.isAssignableFrom( rawType ) ) {
					Type[] mapTypes = ( (ParameterizedType) parameterizedType ).getActualTypeArguments();
					// A map type needs both key and value arguments; otherwise the raw-class
					// fallback applies.
					if ( mapTypes.length >= 2 ) {
						final JavaType[] javaTypes = new JavaType[2];
						javaTypes[0] = getJavaType( (Class<?>) ( mapTypes[0] instanceof ParameterizedType ? ( (ParameterizedType) mapTypes[0] ).getRawType() : mapTypes[0] ), mapTypes[0] );
						javaTypes[1] = getJavaType( (Class<?>) ( mapTypes[1] instanceof ParameterizedType ? ( (ParameterizedType) mapTypes[1] ).getRawType() : mapTypes[1] ), mapTypes[1] );
						result = objectMapper.getTypeFactory().constructMapType( (Class<? extends Map<?, ?>>) rawType, javaTypes[0], javaTypes[1] );
						jsonTypeCache.put( key, result );
						return result;
					}
				}
				result = objectMapper.getTypeFactory().constructType( rawType );
				jsonTypeCache.put( key, result );
			}
			return result;
		}
	}

	/**
	 * Writes nothing for null data or a Void type, leaving the stream empty. The runtime class
	 * supplies the raw type, so subclasses serialize their own properties.
	 */
	public void writeSingleValue( @Nullable Object data, @Nullable Type genericType, OutputStream baos ) throws IOException {
		if ( data != null && genericType != Void.class ) {
			objectMapper.writerFor( getJavaType( data.getClass(), genericType ) ).writeValue( baos, data );
		}
	}

	/**
	 * The caller must have an object open on gen; null becomes an explicit null field rather than
	 * being omitted.
	 */
	public void writeSingleValue( @Nullable Object data, @Nullable Type genericType, String fieldName, JsonGenerator gen ) throws IOException {
		if ( data == null ) {
			gen.writeNullField( fieldName );
		} else {
			gen.writeFieldName( fieldName );
			objectMapper.writerFor( getJavaType( data.getClass(), genericType ) ).writeValue( gen, data );
		}
	}
}
