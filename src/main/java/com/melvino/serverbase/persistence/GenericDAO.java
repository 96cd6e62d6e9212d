package com.melvino.serverbase.persistence;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

/**
 * Contract for a DAO over entity type T keyed by PK. PK must be Serializable because the Hibernate
 * implementations pass it straight to session lookups and criteria restrictions.
 */
public interface GenericDAO<T, PK extends Serializable>
{

	/**
	 * Gets all objects.
	 *
	 * @return all objects
	 */
	List<T> getAll();

	/**
	 * Get an object by the PK.
	 *
	 * @param pId the id
	 */
	T get(PK pId);

	/**
	 * Convenience utility for getting multiple objects by their PK at once.
	 * @param pIds the PK's
	 * @return Collection of objects that were found, or the empty collection if none were found.
	 */
	public Collection<T> get(Collection<PK> pIds);

	/**
	 * Gets the last object that was added in (has the largest primary key).
	 * 
	 * @return the last object
	 */
	T getLast();

	/**
	 * Get the next larger primary key.
	 * 
	 * @param pCurrentKey the starting key. Note that this key does not need to be in the database.
	 * @return the next largest primary key from the starting key, or null if there isn't one.
	 */
	PK getNextPK(PK pCurrentKey);
	
	/**
	 * Get the next smaller primary key.
	 * 
	 * @param pCurrentKey the starting key. Note that this key does not need to be in the database.
	 * @return the next smaller primary key from the starting key, or null if there isn't one.
	 */
	PK getPreviousPK(PK pCurrentKey);
	

	/**
	 * Find by example.
	 *
	 * @param pObjectSample the object sample
	 * @return the list
	 */
	List<T> getByExample(T pObjectSample);
	
	  /**
     * Retrieves the object matching the specified example.
     * 
     * @param pObject the example object (non-null)
     * @return the object, or null if not found.
     * @throws IllegalStateException if more than 1 object is found.
     */
    public T getByUniqueExample(T pObject);

	/**
	 * Checks whether an object with the given PK exists.
	 * @param pId the id
	 * @return whether or not the object exists
	 */
	boolean exists(PK pId);

	/**
	 * Save or update an object.
	 *
	 * @param pObject the object
	 */
	T save(final T pObject);
	
	  /**
     * Persist or updates the objects passed.
     * 
     * @param pObjects Collection of objects
     * @return Collection of objects after merging.
	 * @param <C> the generic type
     */
    public <C extends Collection<T>> C save(final C pObjects);

	/**
	 * Delete an object.
	 * You may also want to use the {@link GenericHibernate3DAO#setProperty(Object, String, Object)}
	 * method to set properties to NULL before a persist operation for nullable foreign-keys
	 * to avoid deleting a row.	
	 * @param pObject the object
	 */
	void remove(final T pObject);
	
	/**
	 * Delete a group of objects. Note that {@link GenericHibernate3DAO#setProperty(Object, String, Object)} might
	 * be useful here to set the local object's foreign keys to NULL to avoid deleting rows.
	 * @param pObjects the objects
	 */
	void remove(Collection<T> pObjects);
	/**
	 * Delete an object by its primary key.
	 * @param pId the id
	 */
	void remove(PK pId);

	/**
	 * Flush.
	 */
	void flush();

	/**
	 * Clear.
	 */
	void clear();

	/**
	 * Evict.
	 *
	 * @param pObject the object
	 */
	void evict(T pObject);

	/**
	 * Gets the primary key.
	 *
	 * @param pInstance the p instance
	 * @return the key
	 */
	PK getKey(final T pInstance);

	/**
	 * Sets the primary key.
	 *
	 * @param pInstance the instance
	 * @param pKey the key
	 */
	void setKey(final T pInstance, final PK pKey);
}
