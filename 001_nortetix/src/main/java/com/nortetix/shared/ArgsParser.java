/*
 * Sets a class's static fields from an argument array in one pass: parse first gathers the
 * Arg-marked static fields by name, then walks the arguments left to right, converting each value
 * with convert and building the error text with usage when an option is unknown or lacks a value.
 */
package com.nortetix.shared;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Fills the {@link Arg}-annotated static fields of a class from command-line options of the form
 * {@code -fieldName value}. A boolean field may also be given as a bare {@code -fieldName}.
 */
public class ArgsParser {

    public void parse(final Class<?> target, final String[] args) {
        final Map<String, Field> fields = new LinkedHashMap<>();
        for (final Field field : target.getDeclaredFields()) {
            if (field.isAnnotationPresent(Arg.class) && Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                fields.put(field.getName(), field);
            }
        }
        for (int i = 0; i < args.length; i++) {
            // Strips one or two leading dashes; an argument with no dash stays equal to itself, so
            // the check below rejects "verbose" while "-verbose" and "--verbose" both match.
            final String name = args[i].replaceFirst("^--?", "");
            final Field field = fields.get(name);
            if (field == null || name.equals(args[i])) {
                throw new IllegalArgumentException("Unknown argument '" + args[i] + "'\n" + usage(fields));
            }
            // A boolean takes no value when the next argument starts with a dash or there is none,
            // so "-debug -port 80" sets debug to true, while "-debug false" consumes "false".
            final boolean bareFlag = (field.getType() == boolean.class || field.getType() == Boolean.class)
                    && (i + 1 == args.length || args[i + 1].startsWith("-"));
            final String value;
            if (bareFlag) {
                value = "true";
            } else if (i + 1 < args.length) {
                value = args[++i];
            } else {
                throw new IllegalArgumentException("Missing value for '" + args[i] + "'\n" + usage(fields));
            }
            try {
                // Static fields take a null instance; a bad number such as "-port abc" escapes
                // from convert as a NumberFormatException.
                field.set(null, convert(value, field.getType()));
            } catch (final IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static Object convert(final String value, final Class<?> type) {
        if (type == String.class) {
            return value;
        } else if (type == File.class) {
            return new File(value);
        } else if (type == int.class || type == Integer.class) {
            return Integer.valueOf(value);
        } else if (type == long.class || type == Long.class) {
            return Long.valueOf(value);
        } else if (type == double.class || type == Double.class) {
            return Double.valueOf(value);
        } else if (type == boolean.class || type == Boolean.class) {
            // Any text other than "true" (ignoring case) gives false, so "-debug yes" sets false.
            return Boolean.valueOf(value);
        }
        throw new IllegalArgumentException("Unsupported argument type " + type.getName());
    }

    private static String usage(final Map<String, Field> fields) {
        final StringBuilder sb = new StringBuilder("Arguments:");
        for (final Field field : fields.values()) {
            sb.append("\n  -").append(field.getName()).append(" <").append(field.getType().getSimpleName()).append(">  ")
                    .append(field.getAnnotation(Arg.class).helpText());
        }
        return sb.toString();
    }
}
