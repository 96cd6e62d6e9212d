/*
 * Example child entity held in an Owner's pets; its owner field holds the link and is loaded
 * lazily.
 */
package com.melvino.serverbase.persistence.example;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/**
 * Example child entity, held by an {@link Owner} and pointing back to it lazily.
 */
@Entity
public class Pet
{
	@Id
	@GeneratedValue
	private Long id;

	private String name;

	/**
	 * Loading a pet gives only an uninitialised proxy for its owner, which the replicator test
	 * relies on.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	private Owner owner;

	/**
	 * Hibernate instantiates loaded pets through this constructor.
	 */
	public Pet()
	{
	}

	public Pet(final String pName, final Owner pOwner)
	{
		this.name = pName;
		this.owner = pOwner;
	}

	public Long getId()
	{
		return id;
	}

	public void setId(final Long pId)
	{
		this.id = pId;
	}

	public String getName()
	{
		return name;
	}

	public void setName(final String pName)
	{
		this.name = pName;
	}

	public Owner getOwner()
	{
		return owner;
	}

	public void setOwner(final Owner pOwner)
	{
		this.owner = pOwner;
	}
}
