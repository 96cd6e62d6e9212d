/*
 * Runs one set of GenericDAO checks twice, once for each DAO implementation, on a fresh database
 * per test. The Parameterized runner takes name and factory pairs from implementations() and
 * injects them into the public fields. HibernateTestSupport then builds the session factory, and
 * createDao builds the DAO from it. Each unit of work goes through inTransaction, so an object
 * handed back by one call is detached by the time the next transaction uses it.
 */
package com.melvino.serverbase.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Function;

import org.hibernate.SessionFactory;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;
import org.springframework.orm.ObjectRetrievalFailureException;

import com.melvino.serverbase.persistence.example.LibraryExample.OwnerHibernate3DAO;
import com.melvino.serverbase.persistence.example.LibraryExample.OwnerHibernate4DAO;
import com.melvino.serverbase.persistence.example.Owner;

/**
 * The GenericDAO contract, run over both implementations.
 */
@RunWith(Parameterized.class)
public class GenericDAOTest extends HibernateTestSupport
{
	/**
	 * The "{0}" pattern labels each run with the first value of its row, the implementation name.
	 */
	@Parameters(name = "{0}")
	public static Collection<Object[]> implementations()
	{
		// The constructors are passed as functions because a DAO needs the session factory, which
		// exists only once each test's @Before methods have run.
		final Function<SessionFactory, GenericDAO<Owner, Long>> dao3 = OwnerHibernate3DAO::new;
		final Function<SessionFactory, GenericDAO<Owner, Long>> dao4 = OwnerHibernate4DAO::new;
		return Arrays.asList(new Object[][] { { "GenericHibernate3DAO", dao3 }, { "GenericHibernate4DAO", dao4 } });
	}

	@Parameter(0)
	public String name;

	@Parameter(1)
	public Function<SessionFactory, GenericDAO<Owner, Long>> daoFactory;

	private GenericDAO<Owner, Long> dao;

	@Before
	public void createDao()
	{
		// JUnit 4 runs superclass @Before methods first, so sessionFactory is already built here.
		dao = daoFactory.apply(sessionFactory);
	}

	/**
	 * Saves Ann (Oslo), Bob (Rome) and Cy (Oslo), in that order, and gives back their ids.
	 */
	private List<Long> saveOwners()
	{
		final List<Long> ids = new ArrayList<Long>();
		// All three are saved in one transaction, and the ids follow the returned collection's
		// order. Later tests rely on index 0, 1 and 2 being Ann, Bob and Cy.
		for (final Owner owner : inTransaction(() -> dao.save(new ArrayList<Owner>(Arrays.asList(new Owner("Ann", "Oslo"),
				new Owner("Bob", "Rome"), new Owner("Cy", "Oslo"))))))
		{
			ids.add(owner.getId());
		}
		return ids;
	}

	private static List<String> names(final Collection<Owner> pOwners)
	{
		final List<String> names = new ArrayList<String>();
		for (final Owner owner : pOwners)
		{
			names.add(owner.getName());
		}
		// Sorting lets assertions ignore the order in which the DAO returns rows.
		Collections.sort(names);
		return names;
	}

	@Test
	public void saveInsertsNewAndUpdatesExisting()
	{
		// The first save inserts the owner and assigns the generated id.
		final Long id = inTransaction(() -> dao.save(new Owner("Ann", "Oslo")).getId());
		assertNotNull(id);
		inTransaction(() -> {
			final Owner owner = dao.get(id);
			owner.setCity("Rome");
			return dao.save(owner);
		});
		// The owner is loaded in one transaction and saved in a later one. Getting the same id
		// back and only one row shows that save updates a detached object instead of inserting it
		// again.
		final Owner detached = inTransaction(() -> dao.get(id));
		detached.setName("Bea");
		assertEquals(id, inTransaction(() -> dao.save(detached)).getId());
		final List<Owner> all = inTransaction(() -> dao.getAll());
		assertEquals(1, all.size());
		assertEquals("Rome", all.get(0).getCity());
		assertEquals("Bea", all.get(0).getName());
	}

	@Test
	public void saveCollectionGivesCallersCollectionType()
	{
		// The result keeps the caller's collection class, here LinkedList.
		final LinkedList<Owner> saved = inTransaction(() -> dao.save(new LinkedList<Owner>(Arrays.asList(new Owner("Ann", "Oslo"),
				new Owner("Bob", "Rome")))));
		assertEquals(LinkedList.class, saved.getClass());
		assertEquals(Arrays.asList("Ann", "Bob"), names(saved));
		assertEquals(Arrays.asList("Cy"), names(inTransaction(() -> dao.save(Arrays.asList(new Owner("Cy", "Oslo"))))));
		assertEquals(3, inTransaction(() -> dao.getAll()).size());
	}

	@Test
	public void getAndExistsFindStoredIds()
	{
		final List<Long> ids = saveOwners();
		inTransaction(() -> {
			assertEquals("Bob", dao.get(ids.get(1)).getName());
			assertTrue(dao.exists(ids.get(1)));
			// For an unknown id, exists gives false while get throws.
			assertFalse(dao.exists(999L));
			assertThrows(ObjectRetrievalFailureException.class, () -> dao.get(999L));
			// The collection form of get skips the unknown id 999 and does not throw.
			assertEquals(Arrays.asList("Ann", "Cy"), names(dao.get(Arrays.asList(ids.get(0), ids.get(2), 999L))));
			assertTrue(dao.get(new ArrayList<Long>()).isEmpty());
			// The cast picks the collection overload, and a null collection gives an empty result.
			assertTrue(dao.get((Collection<Long>) null).isEmpty());
			return null;
		});
	}

	@Test
	public void lookupsByExample()
	{
		saveOwners();
		inTransaction(() -> {
			// Leaving the name null lets the example match on city alone, which gives Ann and Cy.
			assertEquals(Arrays.asList("Ann", "Cy"), names(dao.getByExample(new Owner(null, "Oslo"))));
			assertEquals("Bob", dao.getByUniqueExample(new Owner(null, "Rome")).getName());
			assertNull(dao.getByUniqueExample(new Owner(null, "Paris")));
			assertThrows(IllegalStateException.class, () -> dao.getByUniqueExample(new Owner(null, "Oslo")));
			return null;
		});
	}

	@Test
	public void getLastAndNeighbouringKeys()
	{
		// With an empty table there is no last row, so the result is null.
		assertNull(inTransaction(() -> dao.getLast()));
		final List<Long> ids = saveOwners();
		inTransaction(() -> {
			assertEquals(ids.get(2), dao.getLast().getId());
			assertEquals(ids.get(1), dao.getNextPK(ids.get(0)));
			// The key passed need not exist: 100 below the first id, the next key is the first id.
			assertEquals(ids.get(0), dao.getNextPK(ids.get(0) - 100));
			assertNull(dao.getNextPK(ids.get(2)));
			assertEquals(ids.get(1), dao.getPreviousPK(ids.get(2)));
			// Likewise, 100 above the last id, the previous key is the last id; at both ends the
			// result is null.
			assertEquals(ids.get(2), dao.getPreviousPK(ids.get(2) + 100));
			assertNull(dao.getPreviousPK(ids.get(0)));
			return null;
		});
	}

	@Test
	public void removeByObjectCollectionAndId()
	{
		final List<Long> ids = saveOwners();
		inTransaction(() -> {
			dao.remove(dao.get(ids.get(0)));
			dao.remove(Arrays.asList(dao.get(ids.get(1))));
			dao.remove(ids.get(2));
			return null;
		});
		assertTrue(inTransaction(() -> dao.getAll()).isEmpty());
	}

	@Test
	public void removeOfMissingIdThrowsAndDeletesNothing()
	{
		saveOwners();
		// The exception leaves the transaction, so TransactionTemplate rolls it back, and all
		// three rows remain.
		assertThrows(ObjectRetrievalFailureException.class, () -> inTransaction(() -> {
			dao.remove(999L);
			return null;
		}));
		assertEquals(3, inTransaction(() -> dao.getAll()).size());
	}

	@Test
	public void keysThroughMetadata()
	{
		final List<Long> ids = saveOwners();
		inTransaction(() -> {
			assertEquals(ids.get(0), dao.getKey(dao.get(ids.get(0))));
			final Owner owner = new Owner();
			// setKey writes the id into an unsaved object without touching the database.
			dao.setKey(owner, 42L);
			assertEquals(Long.valueOf(42L), owner.getId());
			return null;
		});
	}

	@Test
	public void evictedChangeIsNotFlushed()
	{
		final Long id = saveOwners().get(0);
		inTransaction(() -> {
			final Owner owner = dao.get(id);
			// After evict the session no longer tracks the owner, so the flush writes nothing.
			// Clearing the session makes the next get read the row from the database.
			dao.evict(owner);
			owner.setCity("Rome");
			dao.flush();
			dao.clear();
			assertEquals("Oslo", dao.get(id).getCity());
			return null;
		});
	}
}
