/*
 * Each test gets a new session factory and a transaction template in @Before, and @After closes
 * the factory. inTransaction runs one unit of work in its own transaction and hands back its
 * result, which is detached once that transaction ends.
 */
package com.melvino.serverbase.persistence;

import java.util.function.Supplier;

import org.hibernate.SessionFactory;
import org.junit.After;
import org.junit.Before;
import org.springframework.orm.hibernate3.HibernateTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

import com.melvino.serverbase.persistence.example.LibraryExample;

/**
 * Gives each test a new in-memory database and runs units of work in Spring transactions.
 */
public abstract class HibernateTestSupport
{
	protected SessionFactory sessionFactory;

	private TransactionTemplate transaction;

	@Before
	public void createDatabase()
	{
		// The schema is created anew with each factory, so every test starts with empty tables.
		sessionFactory = LibraryExample.createSessionFactory();
		transaction = new TransactionTemplate(new HibernateTransactionManager(sessionFactory));
	}

	@After
	public void closeDatabase()
	{
		sessionFactory.close();
	}

	@SuppressWarnings("unchecked")
	protected <R> R inTransaction(final Supplier<R> pWork)
	{
		// A runtime exception from the work rolls back the transaction and reaches the caller.
		return (R) transaction.execute(status -> pWork.get());
	}
}
