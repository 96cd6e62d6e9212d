/*
 * Example entity with a generated key, a name, a city and a set of pets whose link column lives on
 * Pet. The named queries declared here are the ones the DAO tests look up by name.
 */
package com.melvino.serverbase.persistence.example;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;

/**
 * Example entity with a generated key, two plain fields and a lazy collection of pets.
 */
@Entity
@NamedQueries({
	// :name is bound by findByName, and Owner.all is used for the unique-result checks.
	@NamedQuery(name = "Owner.byName", query = "from Owner where name = :name"),
	@NamedQuery(name = "Owner.all", query = "from Owner") })
public class Owner
{
	@Id
	@GeneratedValue
	private Long id;

	private String name;

	private String city;

	// Cascading saves and removes pets along with their owner. Starting with an empty set lets
	// callers add pets before the first save.
	@OneToMany(mappedBy = "owner", cascade = CascadeType.ALL)
	private Set<Pet> pets = new HashSet<Pet>();

	// Hibernate needs this no-argument constructor, and the key test builds an empty owner with
	// it.
	public Owner()
	{
	}

	public Owner(final String pName, final String pCity)
	{
		this.name = pName;
		this.city = pCity;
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

	public String getCity()
	{
		return city;
	}

	public void setCity(final String pCity)
	{
		this.city = pCity;
	}

	public Set<Pet> getPets()
	{
		return pets;
	}

	public void setPets(final Set<Pet> pPets)
	{
		this.pets = pPets;
	}

	@Override
	public String toString()
	{
		// Pets are left out, so printing an owner never touches the lazy collection.
		return "Owner[id=" + id + ", name=" + name + ", city=" + city + "]";
	}
}
