package com.bigkoo.convenientbanner.holder;

/**
 * Stands in for ConvenientBanner's com.bigkoo.convenientbanner.holder.CBViewHolderCreator:
 * makes one Holder per page.
 */
public interface CBViewHolderCreator<Holder> {

	Holder createHolder();
}
