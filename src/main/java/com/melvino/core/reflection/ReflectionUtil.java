package com.melvino.core.reflection;

/**
 * Reflection helpers shared by the persistence classes.
 */
public final class ReflectionUtil
{

	/**
	 * Creates a new instance of the given class through its no-argument constructor, for example an
	 * empty LinkedList for LinkedList.
	 *
	 * @param pClass the class to instantiate
	 * @param <T> the type of the instance
	 * @return the new instance
	 * @throws IllegalArgumentException if the class cannot be instantiated that way
	 */
	public static <T> T createNewInstance(final Class<T> pClass)
	{
		try
		{
			// getDeclaredConstructor also finds a non-public no-argument constructor, but calling
			// a private one from here fails with IllegalAccessException.
			return pClass.getDeclaredConstructor().newInstance();
		}
		catch (final ReflectiveOperationException e)
		{
			// Every reflective failure is wrapped here with its cause kept, including an exception
			// the constructor itself throws.
			throw new IllegalArgumentException("Cannot create a new instance of " + pClass.getName(), e);
		}
	}
}
