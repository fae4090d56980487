// Stand-in for the platform API (kd.bos): the condition set a filter builder fills.
package kd.bos.entity.filter;

public class FilterCondition {
}
