package com.nortetix.shared;

import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.InaccessibleObjectException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

/**
 * Helpers for reading fields and calling methods whatever their access modifiers, and for opening
 * module packages to reflection at run time.
 */
public class ReflectionUtils
{
	private static final java.util.logging.Logger log = java.util.logging.Logger.getLogger(ReflectionUtils.class.getName());
	// Use this to parse the missing-module error and extract the module names.
	public static final Pattern ADD_OPENS_PARSER = Pattern.compile("module ([a-z.]+) does not \"opens ([a-z.]+)\" to module (.*)");

	/*
	Use this when you want to get the value of a field you may not have access to.
	Each name in the chain is looked up on the value of the previous one; fields declared in superclasses are found too.
	If the source is a Class, the first field is read as a static field.
	Example:
		Object value = ReflectionUtils.getFieldValue(someObject, "controller", "this$0", "javalin");
	A primitive field value comes back boxed, so cast it to its wrapper type:
		boolean fieldValue = (Boolean)getFieldValue(new X(), "booleanField");
	 */
	public static <T> T getFieldValue(final @NotNull Object source, final @NotNull String... fieldNameChain) throws ReflectionFieldException
	{
		StringBuilder errorMessage = new StringBuilder();

		Object currentSource = source;
		String delimiter = "";
		// With an empty chain, the source itself is returned.
		for (String fieldName : fieldNameChain) {
			Class<?> whichClass;
			Object instance;
			// A field whose value is itself a Class object also takes this branch on the next
			// step, so the following name is read as a static field of that class.
			if (currentSource instanceof Class) { // This is a static field access
				instance = null;
				whichClass = (Class<?>)currentSource;
			} else {
				instance = currentSource;
				whichClass = currentSource.getClass();
			}
			// The message records the whole path walked so far, such as "A:controller ->
			// B:this$0", so a failure shows which link broke.
			errorMessage.append(delimiter).append(whichClass.getName()).append(":").append(fieldName);
			delimiter = " -> ";
			NoSuchFieldException noSuchField = null;
			// Kept because whichClass ends up null after a failed search up the hierarchy.
			Class<?> whichSubclass = whichClass;
			while (whichClass != null) {
				try {
					final Field field = whichClass.getDeclaredField(fieldName);
					field.setAccessible(true);
					currentSource = field.get(instance);
					noSuchField = null;
					break;
				} catch (NoSuchFieldException e) {
					// Keeps the exception from the most derived class. It is reported only if no
					// class in the hierarchy declares the field, and it is cleared when a
					// superclass does.
					if (noSuchField == null)
						noSuchField = e;
					whichClass = whichClass.getSuperclass(); // We can access the private fields of superclasses
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e); // Not POSSIBLE!
				}
			}
			if (noSuchField != null)
				throw new ReflectionFieldException(errorMessage.toString(), whichSubclass, fieldName, instance, noSuchField);
		}

		// The cast is unchecked, so a wrong T fails at the caller's assignment rather than here.
		return (T)currentSource; // Might cause a ClassCastException
	}

	/* You can use this to get the return value of a method you may not have access to.
	Methods declared in superclasses are found too. Example:
		Map<Object, Object> result = (Map<Object, Object>) getMethodResult(someObject, "someMethod", false);
	 */
	public static <T> T getMethodResult(final @NotNull Object source, final @NotNull String methodName, Object... parameters)
	{
		String similarName = null;
		final Class<?> sourceClass = (source instanceof Class<?> theClass) ? theClass : source.getClass();
		Class<?> currentClass = sourceClass;
		final Set<String> allMethods = new HashSet<>();
		do {
			innerLoop:
			for (final Method method : currentClass.getDeclaredMethods()) {
				allMethods.add(method.getName());
				if (methodName.equals(method.getName())) {
					final Class<?>[] paramTypes = method.getParameterTypes();
					if (paramTypes.length != parameters.length)
						continue;
					for (int n=0; n<paramTypes.length; n++) {
						// A null argument throws NullPointerException here.
						// A primitive parameter takes its boxed argument, as Method.invoke unboxes it.
						if (!MethodType.methodType(paramTypes[n]).wrap().returnType().isAssignableFrom(parameters[n].getClass()))
							continue innerLoop;
					}
					// trySetAccessible does not throw. If access is still denied, invoke throws
					// IllegalAccessException, which is wrapped below.
					method.trySetAccessible();
					try {
						return (T) method.invoke(source, parameters);
					} catch (IllegalAccessException|InvocationTargetException e) {
						// An exception thrown by the called method is the cause of the
						// InvocationTargetException wrapped here.
						throw new RuntimeException(e);
					}
				} else if (methodName.equalsIgnoreCase(method.getName())) {
					// If several names differ only in case, the last one seen is suggested.
					similarName = method.getName();
				}
			}
			currentClass = currentClass.getSuperclass();
		} while (currentClass != null);

		// Didn't find the method. Throw a helpful exception.
		List<Class<?>> paramTypes = new ArrayList<>(parameters.length);
		for (Object parameter : parameters)
			paramTypes.add(parameter.getClass());
		String msg = "There is no method named '" + methodName + "' defined in class " + sourceClass +
			" with these parameter types: " + paramTypes;
		if (similarName != null)
			msg += ". Perhaps you meant to call '" + similarName + "'?";
		final ArrayList<String> allMethodsSorted = new ArrayList<>(allMethods);
		Collections.sort(allMethodsSorted);
		msg += "\nComplete list of methods: " + allMethodsSorted;
		throw new RuntimeException(msg);
	}

	/* Runs the task. If it fails because a module does not open a package, that package is opened
	to the module of the task's class and the task is run once more.
	Example:
		final Callable<Void> callable = () -> {
			allowAllReflection(this.getClass().getModule());
			return null;
		};
		allowReflection(callable);
	 */
	public static <T> T allowReflection(Callable<T> task) throws Exception
	{
		try {
			return task.call();
		} catch (InaccessibleObjectException e) {
			// Parse the exception, so we can open the specific package.
			Matcher matcher = ADD_OPENS_PARSER.matcher(e.getMessage());
			// Only module and package names made of lowercase letters and dots match; other
			// messages end in the RuntimeException below. The task is retried once, and a second
			// failure propagates from task.call() unwrapped.
			if (matcher.find()) {
				String closedModuleName = matcher.group(1); // The module that does not open the package
				String whichPackage = matcher.group(2);
				// The package is opened to the module of the task object's class.
				Module clientModule = task.getClass().getModule();
				allowReflection(closedModuleName, whichPackage, clientModule);
				// Try again
				return task.call();
			}
			throw new RuntimeException(e);
		}
	}

	// Open this package of the named module to reflective access by the client module.
	// Example:
	// allowReflection("java.base", "java.lang.ref", getClass().getModule());
	public static void allowReflection(String closedModuleName, String whichPackage, Module clientModule)
	{
		// Logged before the attempt, so it appears even when opening fails.
		log.warning("Opening module " + closedModuleName + " / package " + whichPackage + " to module " +
			clientModule.toString() + ". It would be better to avoid reflection, if possible.");
		try {
			// "implAddExportsOrOpens" is an internal method of Module, so it is reached via reflection
			final Method method = Module.class.getDeclaredMethod("implAddExportsOrOpens",
				String.class, Module.class, boolean.class, boolean.class);
			// Module is in java.base's java.lang package, so this throws
			// InaccessibleObjectException unless that package is already opened to this code. That
			// exception is not caught here.
			method.setAccessible(true);
			// Only modules of the boot layer are found; an unknown name gives
			// IllegalArgumentException.
			final Module closedModule = ModuleLayer.boot().findModule(closedModuleName).orElseThrow(() -> new IllegalArgumentException("No such module '" + closedModuleName + "'"));
			method.invoke(closedModule, whichPackage, clientModule, true, true);
		} catch (IllegalAccessException|InvocationTargetException|NoSuchMethodException e) {
			throw new RuntimeException(e);
		}
	}

	// Open access to every package in every module of the boot layer. It's a gaping security hole.
	public static void allowAllReflection(Module clientModule)
	{
		final Method method;
		try {
			// Looked up once and reused for every package.
			method = Module.class.getDeclaredMethod("implAddExportsOrOpens",
				String.class, Module.class, boolean.class, boolean.class);
			method.setAccessible(true);
		} catch (NoSuchMethodException e) {
			throw new RuntimeException(e);
		}
		// A failure on any package stops the loop, and the packages opened before it stay open.
		ModuleLayer.boot().modules().forEach(module -> {
			try {
				final Set<String> packages = module.getPackages();
				for (String eachPackage : packages) {
					method.invoke(module, eachPackage, clientModule, true, true);
					log.info("--add-open " + module.getName() + "/" + eachPackage + "=" + clientModule.toString());
				}
			} catch (IllegalAccessException|InvocationTargetException e1) {
				throw new RuntimeException(e1);
			}
		});
	}

}
