/*
 * Checks that HibernateCustomReplicator copies entities loaded in a transaction that has already
 * ended, without loading lazy data, and also copies plain beans. The @Before method saves Ann with
 * her pet Rex. Each test reloads her in a transaction that finishes before the copy runs, so any
 * lazy value is detached by then.
 */
package com.melvino.serverbase.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.hibernate.Hibernate;
import org.hibernate.collection.PersistentCollection;
import org.junit.Before;
import org.junit.Test;

import com.melvino.serverbase.persistence.example.LibraryExample.OwnerHibernate4DAO;
import com.melvino.serverbase.persistence.example.Owner;
import com.melvino.serverbase.persistence.example.Pet;

public class HibernateCustomReplicatorTest extends HibernateTestSupport
{
	/**
	 * A plain bean with a Class value and a property that only a private setter writes.
	 */
	public static class Sample
	{
		/**
		 * The test expects the copy to hold this very Class object, not a new one.
		 */
		private Class<?> type;

		private String code;

		public Class<?> getType()
		{
			return type;
		}

		public void setType(final Class<?> pType)
		{
			this.type = pType;
		}

		public String getCode()
		{
			return code;
		}

		/**
		 * This setter is private, yet the copy must still carry code, so the replicator has to
		 * write it some other way. The test class can call it only because it is nested here.
		 */
		private void setCode(final String pCode)
		{
			this.code = pCode;
		}
	}

	private final HibernateCustomReplicator replicator = new HibernateCustomReplicator();

	private Long ownerId;

	@Before
	public void saveOwnerWithPet()
	{
		final Owner owner = new Owner("Ann", "Oslo");
		// Rex is stored through the cascade on pets. His owner is set in the constructor because
		// Pet's side holds the link.
		owner.getPets().add(new Pet("Rex", owner));
		ownerId = inTransaction(() -> new OwnerHibernate4DAO(sessionFactory).save(owner).getId());
	}

	@Test
	public void uninitialisedLazyValuesBecomeNull()
	{
		final Owner owner = inTransaction(() -> new OwnerHibernate4DAO(sessionFactory).get(ownerId));
		final Owner copy = replicator.copy(owner);
		assertEquals("Ann", copy.getName());
		// The pets were never loaded before the transaction ended, so the copy holds null rather
		// than the unloaded collection.
		assertNull(copy.getPets());

		final Pet pet = inTransaction(() -> (Pet) sessionFactory.getCurrentSession().createQuery("from Pet").uniqueResult());
		assertFalse(Hibernate.isInitialized(pet.getOwner()));
		final Pet petCopy = replicator.copy(pet);
		assertEquals("Rex", petCopy.getName());
		assertNull(petCopy.getOwner());
	}

	@Test
	public void initialisedCollectionIsCopiedAsPlainCollection()
	{
		final Owner owner = inTransaction(() -> {
			final Owner loaded = new OwnerHibernate4DAO(sessionFactory).get(ownerId);
			// The pets must be loaded while the session is still open; after the transaction they
			// can no longer be fetched.
			Hibernate.initialize(loaded.getPets());
			return loaded;
		});
		final Owner copy = replicator.copy(owner);
		// The copy holds a plain collection, not Hibernate's PersistentCollection wrapper.
		assertFalse(copy.getPets() instanceof PersistentCollection);
		assertEquals("Rex", copy.getPets().iterator().next().getName());
	}

	@Test
	public void classValueAndPrivateSetterAreCopied()
	{
		final Sample sample = new Sample();
		sample.setType(String.class);
		sample.setCode("a1");
		final Sample copy = replicator.copy(sample);
		assertSame(String.class, copy.getType());
		assertEquals("a1", copy.getCode());
	}
}
