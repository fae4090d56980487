// Stand-in for the platform API (kd.bos): turns the filter rows of a filter panel's areas into query conditions.
package kd.bos.entity.datamodel;

import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterParameter;

public interface IFilterModel {
    FilterParameter getFastFilterParameter(List<Map<String, List<Object>>> rows);

    FilterParameter getCommonFilterParameter(List<Map<String, List<Object>>> rows);

    FilterParameter getSchemeFilterParameter(List<Map<String, List<Object>>> rows);
}
