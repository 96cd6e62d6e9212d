package com.melvino.serverbase.persistence;

import net.sf.beanlib.PropertyInfo;
import net.sf.beanlib.hibernate3.Hibernate3BeanReplicator;
import net.sf.beanlib.provider.collector.PrivateSetterMethodCollector;
import net.sf.beanlib.spi.BeanTransformerSpi;
import net.sf.beanlib.spi.CustomBeanTransformerSpi;

import org.hibernate.Hibernate;

/**
 * This class is for Hibernate all-in-one bean-to-bean mapping. It will detect Hibernate collection
 * that is not initializable and transform it to null;
 */
@SuppressWarnings("unchecked")
public class HibernateCustomReplicator extends Hibernate3BeanReplicator
{
	/**
	 * Custom bean transformer. Need to implement the isTransformable(...) method
	 */
	public static class BeanTransformerWithoutInit implements CustomBeanTransformerSpi
	{

		public boolean isTransformable(final Object from, final Class<?> toClass, final PropertyInfo pojoPropInfo)
		{
			// Uninitialized lazy values are claimed by this transformer so the replicator never
			// triggers a load on them. Class values are also claimed so they are passed through
			// rather than copied as beans.
			return !Hibernate.isInitialized(from) || toClass == Class.class;
		}

		public <T> T transform(final Object in, final Class<T> toClass, final PropertyInfo mapInfo)
		{
			if (toClass == Class.class)
			{ return (T) in; }
			// Every uninitialized lazy value becomes null in the copy.
			return null;
		}
	}

	/**
	 * <code>BeanTransformerWithoutInit</code> factory This concrete factory class gives the
	 * Replicator the instance of BeanTransformerWithoutInit to use
	 */
	public static class BeanTransformerWithoutInitFactory implements CustomBeanTransformerSpi.Factory
	{

		public CustomBeanTransformerSpi newCustomBeanTransformer(final BeanTransformerSpi beanTransformer)
		{
			return new BeanTransformerWithoutInit();
		}

	}

	public HibernateCustomReplicator()
	{
		// Registers the factory so every replication consults BeanTransformerWithoutInit before
		// the default copying.
		initCustomTransformerFactory(new CustomBeanTransformerSpi.Factory[] { new BeanTransformerWithoutInitFactory() });

		// in order to use private setter when replicating
		initSetterMethodCollector(new PrivateSetterMethodCollector());
	}
}
