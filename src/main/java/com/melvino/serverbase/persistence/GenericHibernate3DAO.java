package com.melvino.serverbase.persistence;

import com.melvino.core.reflection.ReflectionUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Criteria;
import org.hibernate.EntityMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.impl.SessionImpl;
import org.hibernate.metadata.ClassMetadata;
import org.springframework.dao.DataRetrievalFailureException;
import org.springframework.orm.ObjectRetrievalFailureException;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/**
 * DAO over Spring's HibernateDaoSupport, so a session factory or template must be injected before
 * any method runs. Callers never see the template directly.
 */
public class GenericHibernate3DAO<T, PK extends Serializable> extends
		HibernateDaoSupport implements GenericDAO<T, PK> {
	
	protected final Log log = LogFactory.getLog(getClass());

	/**
	 * Every query and metadata lookup is scoped to this class, fixed once at construction.
	 */
	private Class<? extends T> persistentClass;


	protected GenericHibernate3DAO(final Class<? extends T> persistentClass) {
		this.persistentClass = persistentClass;
	}

	public List<T> getAll() {
		return super.getHibernateTemplate().loadAll(this.persistentClass);
	}

	@SuppressWarnings("unchecked")
	public T get(final PK id) {
		// Session get returns null for a missing row rather than a proxy, which is what makes the
		// null check below work.
		T entity = (T) super.getHibernateTemplate().get(
				this.persistentClass, id);

		if (entity == null) {
			log.warn("Uh oh, '" + this.persistentClass + "' object with id '" + id + "' not found...");
			// Unlike exists, a missing id is an error here, so callers that may miss should call
			// exists first.
			throw new ObjectRetrievalFailureException(this.persistentClass, id);
		}

		return entity;
	}
	/**
	 * Convenience utility for getting multiple objects by their PK at once.
	 *
	 * @param pIds the PK's
	 * @return Collection of objects that were found, or the empty collection if none were found.
	 */
	public Collection<T> get(final Collection<PK> pIds)
	{
		// Returns early on a null or empty id list, so no query runs for an empty IN restriction.
		if (pIds == null || pIds.isEmpty())
		{
			return new ArrayList<T>();
		}
		Criteria c = createCriteria();
		c.add(Restrictions.in(getIdPropertyName(), pIds));
		return c.list();
	}


	/**
	 * Find by example.
	 *
	 * @param pObject the object sample
	 * @return the list
	 */
	@SuppressWarnings("unchecked")
	public List<T> getByExample(final T pObject) {
		return super.getHibernateTemplate().findByExample(pObject);
	}
	
    /**
     * Retrieves the object matching the specified example.
     * @param object the example object (non-null)
     * @return the object, or null if not found.
     * @throws IllegalStateException if more than 1 object is found.
     */
    public T getByUniqueExample(final T object)
    {
        List<T> matchedObjects = getByExample(object);
        
        if(matchedObjects != null && matchedObjects.size() > 0)
        {
            
            // The class name is taken from the first match only for the error message. It is read
            // before the size check so the exception text can name it.
            String objectClassName = matchedObjects.get(0).getClass().getName();
            if(matchedObjects.size() > 1)
            {
                // Two or more matches are a hard failure, and zero matches return null.
                throw new IllegalStateException("More than 1 object " + objectClassName + " found: " + object.toString());            
            }
            return matchedObjects.get(0);
        }
        return null;
    }
	public boolean exists(final PK id) {
		return getHibernateTemplate().get(persistentClass, id) != null;
	}

	@SuppressWarnings("unchecked")
	public T save(final T pObject) {
		// Without a template nothing is persisted, and the unsaved input is handed back unchanged
		// instead of throwing.
		if (getHibernateTemplate() == null) {
			log.error("Hibernate session not available at this time.");
			return pObject;
		}

		// New objects, outside the current session and without a key, are saved first, so merge then
		// works on a persistent row and does not insert a second copy. Detached objects are merged.
		if (isTransient(pObject)) {
			getHibernateTemplate().save(pObject);
		}
		// returns the merged instance, which may differ from the passed one
		return (T) getHibernateTemplate().merge(pObject);
	}

	
	 /**
     * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	public <C extends Collection<T>> C save(final C objects)
    {
        C responseObjects;
        try
        {
            responseObjects = (C) ReflectionUtil.createNewInstance(objects.getClass());
        }
        catch (final IllegalArgumentException e)
        {
            // Fixed-size and unmodifiable lists, such as Arrays.asList, cannot be created empty, so
            // their results go into an ArrayList.
            if (!(objects instanceof List))
            {
                throw e;
            }
            responseObjects = (C) new ArrayList<T>();
        }
        
        for(T object : objects)
        {
            T persistedObject = save(object);
            // Null results from save are dropped, so the output may hold fewer elements than the
            // input.
            if(persistedObject != null)
            {
                responseObjects.add(persistedObject);
            }
        }
    	return responseObjects;
    }	
	public void remove(final T pObject) {
		super.getHibernateTemplate().delete(pObject);
	}
	
	/**
	* {@inheritDoc}
	*/
	public void remove(final Collection<T> objects)
	{
		for(T object: objects)
		{
			remove(object);
		}
	}

	public void remove(final PK pId) {
			// Going through get means a missing id throws ObjectRetrievalFailureException instead
			// of silently deleting nothing.
			remove(this.get(pId));
	}

	public void clear() {
		super.getHibernateTemplate().clear();
	}

	public void flush() {
		super.getHibernateTemplate().flush();
	}

	public void evict(final T pObject) {
		super.getHibernateTemplate().evict(pObject);
	}


	@SuppressWarnings("unchecked")
	public PK getKey(final T pInstance) {

		// The cast to SessionImpl ties this method to Hibernate's own session class and to a
		// current session being bound.
		return (PK) getPersistentClassMetadata().getIdentifier(pInstance, (SessionImpl) getSessionFactory().getCurrentSession());
	}

	public void setKey(final T pInstance, final PK pKey) {

		getPersistentClassMetadata().setIdentifier(pInstance, pKey, (SessionImpl) getSessionFactory().getCurrentSession());

	}

	/**
	 * Gets the persistent class metadata.
	 *
	 * @return the persistent class metadata
	 */
	private ClassMetadata getPersistentClassMetadata() {
		return this.getSessionFactory().getClassMetadata(this.persistentClass);
	}

	/**
	 * Checks if is transient.
	 *
	 * @param pObject the instance
	 * @return true, if is transient
	 */
	private boolean isTransient(final T pObject) {
		// An entity loaded in a different session is not in this one but has its key, so it is
		// detached rather than transient.
		return !this.getSessionFactory().getCurrentSession().contains(pObject) && getKey(pObject) == null;
	}

	/**
	 * A method that can be called from subclasses to find a single object using a named query with a single parameter.
	 * 
	 * @param pQueryName
	 *            the name of the query
	 * @param pParamName
	 *            the name of the parameter
	 * @param pParamValue
	 *            the value
	 * @return the found object, or null if not found
	 * @throws DataRetrievalFailureException
	 *             if there is more than 1 object found
	 */
	@SuppressWarnings("unchecked")
	protected T findUniqueByNamedQueryAndNamedParam(final String pQueryName, final String pParamName, final Object pParamValue) {
		List<T> objectsFound = getHibernateTemplate().findByNamedQueryAndNamedParam(pQueryName, pParamName, pParamValue);
		// More than one row is an error. Zero rows give null.
		if (objectsFound.size() > 1) {
			throw new DataRetrievalFailureException("More than one object found for named query '" + pQueryName + "' and param value '"
					+ pParamValue + "', however unique object expected.");
		}

		if (objectsFound.isEmpty()) {
			return null;
		}

		return objectsFound.get(0);

	}

	/**
	 * A method that can be called from subclasses to find a single object using a named query.
	 * 
	 * @param pQueryName
	 *            the name of the query
	 * @return the found object, or null if not found.
	 */
	@SuppressWarnings("unchecked")
	protected T findUniqueByNamedQuery(final String pQueryName) {

		List<T> objectsFound = getHibernateTemplate().findByNamedQuery(pQueryName);
		if (objectsFound.size() > 1) {

			throw new DataRetrievalFailureException("More than one object found for named query '" + pQueryName + "', however unique object expected.");
		}

		if (objectsFound.isEmpty()) {
			return null;
		}

		return objectsFound.get(0);
	}

    public T getLast()
	{
		String idPropertyName = getIdPropertyName();
		Criteria c = createCriteria();
		// Sorting descending by id and keeping one row gives the largest key, for example ids 3, 7
		// and 9 give the entity with id 9. An empty table gives null.
		c.addOrder(Order.desc(idPropertyName));
		c.setMaxResults(1);
		@SuppressWarnings("unchecked")
        T last = (T)c.uniqueResult();
		return last;
	}

	/** {@inheritDoc} */
	@SuppressWarnings("unchecked")
	public PK getNextPK(final PK pId)
	{
	    String idPropertyName = getIdPropertyName();
	    Criteria c = createCriteria();
	    c.addOrder(Order.asc(idPropertyName));
	    // The restriction is strict, so pId itself is never returned, and pId need not exist. For
	    // example ids 3, 7 and 9 with pId 5 give 7, and pId 9 gives null.
	    c.add(Restrictions.gt(idPropertyName, pId));
	    // Only the id is projected, so the result is the key rather than the entity.
	    c.setProjection(Projections.id());
	    c.setMaxResults(1);
	    
	    return (PK) c.uniqueResult();
	}
	
	/** {@inheritDoc}  */
	@SuppressWarnings("unchecked")
    public PK getPreviousPK(final PK pId)
    {
	    String idPropertyName = getIdPropertyName();
        Criteria c = createCriteria();
        c.addOrder(Order.desc(idPropertyName));
        // Mirror of getNextPK. For example ids 3, 7 and 9 with pId 5 give 3, and pId 3 gives null.
        c.add(Restrictions.lt(idPropertyName, pId));
        c.setProjection(Projections.id());
        c.setMaxResults(1);
        
        return (PK) c.uniqueResult();
    }

	protected Criteria createCriteria()
	{
		// Only a session bound to the current transaction is used, as one opened here would never
		// be released.
		return getSession(false).createCriteria(this.persistentClass);
	}

	protected String getIdPropertyName()
	{
		return getPersistentClassMetadata().getIdentifierPropertyName();
	}

	/**
	 * Sets a property value on the given object through the persistent class metadata.
	 */
	public void setProperty(final T pObject, final String pPropertyName, final Object pValue)
	{
		getPersistentClassMetadata().setPropertyValue(pObject, pPropertyName, pValue, EntityMode.POJO);
	}
	
	
	/**
	 * Builds a DAO directly for a class without subclassing. The template still has to be injected
	 * afterwards.
	 */
	protected static <T, PK extends Serializable> GenericHibernate3DAO<T, PK> createDaoInstance(final Class<T> clazz)
	{
		return new GenericHibernate3DAO<T, PK>(clazz);
	}
}
