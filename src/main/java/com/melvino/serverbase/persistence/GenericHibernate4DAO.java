/*
 * Generic data access for one entity class, built on the current Hibernate session of the injected
 * session factory, so a session must already be bound to the calling context before any method
 * runs. The constructor fixes the entity class, and each query, key lookup and metadata call uses
 * it. The session factory's class metadata supplies the identifier property name for the
 * key-ordered queries and reads or writes keys on instances. The single-object save chooses
 * between save-then-merge and plain merge through isTransient, and the collection overloads of
 * save and remove loop over the single-object versions.
 */
package com.melvino.serverbase.persistence;

import com.melvino.core.reflection.ReflectionUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Example;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.impl.SessionImpl;
import org.hibernate.metadata.ClassMetadata;
import org.springframework.orm.ObjectRetrievalFailureException;

/**
 * Generic DAO for hibernate 4.x requires Session to be in the {@link SessionFactory#getCurrentSession()}.
 */
public class GenericHibernate4DAO<T, PK extends Serializable> implements GenericDAO<T, PK>
{

    /**
     * Filled by container injection or setSessionFactory; until then every data method fails on a
     * null factory.
     */
    @Resource
    private SessionFactory sessionFactory;
    
    protected final Log log = LogFactory.getLog(getClass());
    
    private final Class<? extends T> persistentClass;
    
    protected GenericHibernate4DAO(final Class<? extends T> clazz)
    {
        this.persistentClass = clazz;
    }

    /** {@inheritDoc}     */
    public List<T> getAll()
    {
        // The entity is named in HQL by its unqualified class name, so for a class com.x.Customer
        // the query is "from Customer".
        Query query = getCurrentSession().createQuery("from " + persistentClass.getSimpleName());
        @SuppressWarnings("unchecked")
        List<T> list = query.list();
        return list;
    }

    /** {@inheritDoc}    */
    @SuppressWarnings("unchecked")
    public T get(final PK id)
    {
        T entity = (T) getCurrentSession().get(persistentClass, id);

        // Session.get returns null for a missing row; this turns that into an exception, so
        // callers never receive null and should use exists to test first.
        if (entity == null)
        {
            log.warn("Uh oh, '" + this.persistentClass + "' object with id '" + id + "' not found...");
            throw new ObjectRetrievalFailureException(this.persistentClass, id);
        }

        return entity;
    }

    /**  {@inheritDoc}	 */
    public Collection<T> get(final Collection<PK> pIds)
    {
        // A null or empty key collection returns an empty list without building an IN query.
        if (pIds == null || pIds.isEmpty())
        {
            return new ArrayList<T>();
        }
        Criteria c = createCriteria();
        c.add(Restrictions.in(getIdPropertyName(), pIds));
        // Keys with no row are simply absent, so the list can be shorter than pIds.
        return c.list();
    }

	/** {@inheritDoc}*/
	public T getLast()
	{
		final String idPropertyName = getPersistentClassMetadata().getIdentifierPropertyName();
		Criteria c = createCriteria();
		// Descending key order limited to one row gives the largest key, or null for an empty
		// table.
		c.addOrder(Order.desc(idPropertyName));
		c.setMaxResults(1);
		@SuppressWarnings("unchecked")
        final T last = (T)c.uniqueResult();
		return last;
	}
	
	/** {@inheritDoc} */
    @SuppressWarnings("unchecked")
    public PK getNextPK(final PK pId)
    {
        String idPropertyName = getPersistentClassMetadata().getIdentifierPropertyName();
        Criteria c = createCriteria();
        c.addOrder(Order.asc(idPropertyName));
        // With stored keys 3, 7 and 9 and pId 5, keys above 5 in ascending order start with 7,
        // which is returned; pId 9 returns null.
        c.add(Restrictions.gt(idPropertyName, pId));
        // Only the key is projected, so no entity is loaded.
        c.setProjection(Projections.id());
        c.setMaxResults(1);
        
        return (PK) c.uniqueResult();
    }
    
    /** {@inheritDoc}  */
    @SuppressWarnings("unchecked")
    public PK getPreviousPK(final PK pId)
    {
        String idPropertyName = getPersistentClassMetadata().getIdentifierPropertyName();
        Criteria c = createCriteria();
        c.addOrder(Order.desc(idPropertyName));
        // With keys 3, 7 and 9, pId 7 gives 3 and pId 3 gives null.
        c.add(Restrictions.lt(idPropertyName, pId));
        c.setProjection(Projections.id());
        c.setMaxResults(1);
        
        // may return null when there is no previous PK.
        return (PK) c.uniqueResult();
    }
    

    /**  {@inheritDoc}   */
    @SuppressWarnings("unchecked")
    public List<T> getByExample(final T object)
    {
        // Example.create ignores null-valued properties, so a sample with every property null
        // matches all rows.
        return getCurrentSession().createCriteria(persistentClass)
                                   .add(Example.create(object)).list();
    }
    
    /**  {@inheritDoc} */
    public T getByUniqueExample(final T object)
    {
        List<T> matchedObjects = getByExample(object);
        
        if(matchedObjects != null && matchedObjects.size() > 0)
        {
            
            String objectClassName = matchedObjects.get(0).getClass().getName();
            // Zero matches give null and one match is returned, but two or more throw instead of
            // choosing.
            if(matchedObjects.size() > 1)
            {
                throw new IllegalStateException("More than 1 object " + objectClassName + " found: " + object.toString());            
            }
            return matchedObjects.get(0);
        }
        return null;
    }

    /**  {@inheritDoc} */
    public boolean exists(final PK id)
    {
        return getCurrentSession().get(persistentClass, id) != null;
    }

    /** {@inheritDoc} */
	@SuppressWarnings("unchecked")
    public T save(final T objectToPersist)
    {
        // New objects, unattached and without a key, are saved before merging, so merge returns a
        // managed instance without inserting a duplicate. Detached objects are merged.
        if (isTransient(objectToPersist))
        {
            // Once saved, the object belongs to the session, so the merge below returns this same
            // instance instead of a copy.
            getCurrentSession().save(objectToPersist);
        }
        // returns the merged instance, which may differ from the passed one
        return (T) getCurrentSession().merge(objectToPersist);
    }
    
    /**  {@inheritDoc} */
    public void remove(final T object)
    {
        getCurrentSession().delete(object);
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
    /** {@inheritDoc} */
	public void remove(final PK pId)
	{
		// get throws when the key has no row, so removing an unknown key throws and deletes
		// nothing.
		remove(this.get(pId));
	}

    
    /**	{@inheritDoc}  */
    @SuppressWarnings("unchecked")
    public <C extends Collection<T>> C save(final C objects)
    {
        C responseObjects;
        try
        {
            // The result is an empty collection of the same runtime class, so a HashSet argument
            // yields a HashSet.
            responseObjects = (C) ReflectionUtil.createNewInstance(objects.getClass());
        }
        catch (final IllegalArgumentException e)
        {
            // Fixed-size and unmodifiable lists, such as Arrays.asList, cannot be created empty, so
            // their results go into an ArrayList.
            if (!(objects instanceof List))
            {
                // A non-List collection that cannot be created empty propagates the failure.
                throw e;
            }
            responseObjects = (C) new ArrayList<T>();
        }
        
        for(T object : objects)
        {
            T persistedObject = save(object);
            // Null results are skipped, so the returned collection can hold fewer elements than
            // the argument.
            if(persistedObject != null)
            {
                responseObjects.add(persistedObject);
            }
        }
        
        return responseObjects;
    }

    /**	{@inheritDoc}  */
    public void clear()
    {
        getCurrentSession().clear();
    }

    /**	{@inheritDoc}  */
	public void flush()
	{
		getCurrentSession().flush();
	}

	/**  {@inheritDoc} */
	public void evict(final T object)
	{
		getCurrentSession().evict(object);
	}

	/**  {@inheritDoc} */
	@SuppressWarnings("unchecked")
	public PK getKey(final T instance)
	{
		// Reads the key through class metadata and needs the current session to be a SessionImpl
		// for the cast to succeed; isTransient relies on this returning null for an instance
		// without a key.
		return (PK) getPersistentClassMetadata().getIdentifier(instance, (SessionImpl) getSessionFactory().getCurrentSession());
	}

	/** {@inheritDoc}  */
	public void setKey(final T instance, final PK key) 
	{
		getPersistentClassMetadata().setIdentifier(instance, key, (SessionImpl) getSessionFactory().getCurrentSession());
	}
	
	/**
	 * An object is transient only when both hold: a new object with a null key gives true, while
	 * one loaded elsewhere with key 5 gives false and is merged.
	 */
	private boolean isTransient(final T object)
    {
        // An object outside the current session that has a key is detached, not transient.
        return !getCurrentSession().contains(object) && getKey(object) == null;
    }

    private ClassMetadata getPersistentClassMetadata()
    {
        return sessionFactory.getClassMetadata(persistentClass);
    }
    
    private Session getCurrentSession()
    {
        return sessionFactory.getCurrentSession();
    }

    /**
     * @return the sessionFactory
     */
    public SessionFactory getSessionFactory()
    {
        return sessionFactory;
    }

    /**
     * @param sessionFactory the sessionFactory to set
     */
    public void setSessionFactory(final SessionFactory sessionFactory)
    {
        this.sessionFactory = sessionFactory;
    }
    
    protected Criteria createCriteria()
	{
		return getCurrentSession().createCriteria(this.persistentClass);
	}

	protected String getIdPropertyName()
	{
		return getPersistentClassMetadata().getIdentifierPropertyName();
	}
	
	/**
	 * The instance built here is created with new, not by a container, so its session factory must
	 * be set through setSessionFactory before use.
	 */
	protected static <T, PK extends Serializable> GenericHibernate4DAO<T, PK> createDaoInstance(final Class<T> clazz)

	{
		return new GenericHibernate4DAO<T, PK>(clazz);
	}

}
