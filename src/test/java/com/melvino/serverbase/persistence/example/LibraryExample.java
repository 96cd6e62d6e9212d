/*
 * Supplies the owner DAOs and the session factory builder that the tests use, and main runs the
 * library's jobs once against them. main saves Ann with her pet through the Hibernate4 DAO and two
 * more owners through the Hibernate3 DAO. It then runs lookups, removes the last owner, and copies
 * Ann after her transaction has ended. Each step runs in its own transaction on the shared
 * factory, and later steps find earlier rows by id.
 */
package com.melvino.serverbase.persistence.example;

import java.util.Arrays;
import java.util.LinkedList;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.AnnotationConfiguration;
import org.hibernate.cfg.Environment;
import org.hibernate.dialect.H2Dialect;
import org.springframework.orm.hibernate3.HibernateTransactionManager;
import org.springframework.orm.hibernate3.SpringSessionContext;
import org.springframework.transaction.support.TransactionTemplate;

import com.melvino.serverbase.persistence.GenericHibernate3DAO;
import com.melvino.serverbase.persistence.GenericHibernate4DAO;
import com.melvino.serverbase.persistence.HibernateCustomReplicator;

/**
 * Runs the library's jobs once against an in-memory H2 database and prints each result.
 */
public class LibraryExample
{
	/**
	 * DAO for owners over Spring's HibernateTemplate.
	 */
	public static class OwnerHibernate3DAO extends GenericHibernate3DAO<Owner, Long>
	{
		public OwnerHibernate3DAO(final SessionFactory pSessionFactory)
		{
			super(Owner.class);
			// The session factory is set after construction because the super constructor takes
			// only the entity class.
			setSessionFactory(pSessionFactory);
		}

		public Owner findByName(final String pName)
		{
			// This uses the Owner.byName query declared on Owner. When two owners share the name
			// it throws instead of picking one.
			return findUniqueByNamedQueryAndNamedParam("Owner.byName", "name", pName);
		}
	}

	/**
	 * DAO for owners over the session factory's current session.
	 */
	public static class OwnerHibernate4DAO extends GenericHibernate4DAO<Owner, Long>
	{
		public OwnerHibernate4DAO(final SessionFactory pSessionFactory)
		{
			super(Owner.class);
			setSessionFactory(pSessionFactory);
		}
	}

	/**
	 * Builds a session factory on a new in-memory database, with Spring's transactions bound as
	 * the current session.
	 */
	public static SessionFactory createSessionFactory()
	{
		// DB_CLOSE_DELAY=-1 keeps the named in-memory database alive between connections, and
		// "create" drops and rebuilds the tables each time a factory is built.
		// SpringSessionContext makes getCurrentSession return the session bound to the running
		// Spring transaction.
		return new AnnotationConfiguration().addAnnotatedClass(Owner.class).addAnnotatedClass(Pet.class)
				.setProperty(Environment.DRIVER, "org.h2.Driver")
				.setProperty(Environment.URL, "jdbc:h2:mem:example;DB_CLOSE_DELAY=-1")
				.setProperty(Environment.DIALECT, H2Dialect.class.getName())
				.setProperty(Environment.HBM2DDL_AUTO, "create")
				.setProperty(Environment.CURRENT_SESSION_CONTEXT_CLASS, SpringSessionContext.class.getName())
				.buildSessionFactory();
	}

	public static void main(final String[] pArgs)
	{
		final SessionFactory sessionFactory = createSessionFactory();
		final TransactionTemplate transaction = new TransactionTemplate(new HibernateTransactionManager(sessionFactory));
		final OwnerHibernate3DAO dao3 = new OwnerHibernate3DAO(sessionFactory);
		final OwnerHibernate4DAO dao4 = new OwnerHibernate4DAO(sessionFactory);

		final Owner ann = new Owner("Ann", "Oslo");
		// Rex has no save of his own; the cascade on pets stores him with Ann.
		ann.getPets().add(new Pet("Rex", ann));
		transaction.execute(status -> {
			System.out.println("save: " + dao4.save(ann));
			System.out.println("save collection: " + dao3.save(new LinkedList<Owner>(Arrays.asList(new Owner("Bob", "Rome"), new Owner("Cy", "Oslo")))));
			return null;
		});
		transaction.execute(status -> {
			System.out.println("get by id: " + dao4.get(ann.getId()));
			System.out.println("get by example city=Oslo: " + dao3.getByExample(new Owner(null, "Oslo")));
			// Ann was saved first, so the next key is the one given to Bob.
			System.out.println("next key after " + ann.getId() + ": " + dao4.getNextPK(ann.getId()));
			System.out.println("named query Owner.byName Bob: " + dao3.findByName("Bob"));
			return null;
		});
		transaction.execute(status -> {
			// Cy was saved last, so getLast gives Cy.
			final Long cyId = dao3.getLast().getId();
			dao4.remove(cyId);
			System.out.println("removed " + cyId + ", exists now: " + dao4.exists(cyId) + ", all: " + dao3.getAll());
			return null;
		});
		final Owner loaded = (Owner) transaction.execute(status -> dao3.get(ann.getId()));
		// The copy is taken after the transaction has ended, so it holds only what the load
		// fetched.
		final Owner copy = new HibernateCustomReplicator().copy(loaded);
		System.out.println("copy: " + copy + " pets=" + copy.getPets());
		sessionFactory.close();
	}
}
