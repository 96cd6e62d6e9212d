/*
 * Checks what the Hibernate3 DAO offers beyond the shared contract: unique named queries, the
 * session used outside a transaction, property writes through metadata, and a DAO built without a
 * session factory. Each test gets an empty database from HibernateTestSupport.
 */
package com.melvino.serverbase.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import org.hibernate.stat.Statistics;
import org.junit.Before;
import org.junit.Test;
import org.springframework.dao.DataRetrievalFailureException;

import com.melvino.serverbase.persistence.example.LibraryExample.OwnerHibernate3DAO;
import com.melvino.serverbase.persistence.example.Owner;

/**
 * What only GenericHibernate3DAO offers.
 */
public class GenericHibernate3DAOTest extends HibernateTestSupport
{
	private OwnerHibernate3DAO dao;

	@Before
	public void createDao()
	{
		dao = new OwnerHibernate3DAO(sessionFactory);
	}

	private void save(final String pName)
	{
		inTransaction(() -> dao.save(new Owner(pName, "Oslo")));
	}

	@Test
	public void namedQueriesGiveOneNoneOrFail()
	{
		inTransaction(() -> {
			// With an empty table, a unique named query gives null.
			assertNull(dao.findUniqueByNamedQuery("Owner.all"));
			return null;
		});
		save("Ann");
		inTransaction(() -> {
			assertEquals("Ann", dao.findByName("Ann").getName());
			assertNull(dao.findByName("Bob"));
			assertEquals("Ann", dao.findUniqueByNamedQuery("Owner.all").getName());
			return null;
		});
		// A second Ann makes both queries match two rows, so each unique lookup throws
		// DataRetrievalFailureException.
		save("Ann");
		inTransaction(() -> {
			assertThrows(DataRetrievalFailureException.class, () -> dao.findByName("Ann"));
			assertThrows(DataRetrievalFailureException.class, () -> dao.findUniqueByNamedQuery("Owner.all"));
			return null;
		});
	}

	@Test
	public void criteriaOutsideTransactionLeaveNoSessionOpen()
	{
		final Statistics statistics = sessionFactory.getStatistics();
		// Counts are only gathered while statistics are enabled, so this must come before the
		// call.
		statistics.setStatisticsEnabled(true);
		assertThrows(IllegalStateException.class, () -> dao.getLast());
		// Equal open and close counts show that the session opened for the failed getLast was
		// closed.
		assertEquals(statistics.getSessionOpenCount(), statistics.getSessionCloseCount());
	}

	@Test
	public void setPropertyWritesThroughMetadata()
	{
		final Owner owner = new Owner("Ann", "Oslo");
		dao.setProperty(owner, "city", "Rome");
		assertEquals("Rome", owner.getCity());
	}

	@Test
	public void saveWithoutSessionFactoryHandsBackInput()
	{
		final Owner owner = new Owner("Ann", "Oslo");
		// Explicit type arguments give the key type, which the Class argument alone cannot supply.
		// With no session factory, save hands back the same object and assigns no id.
		assertSame(owner, GenericHibernate3DAO.<Owner, Long> createDaoInstance(Owner.class).save(owner));
		assertNull(owner.getId());
	}
}
