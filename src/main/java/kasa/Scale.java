/*
 * Holds one immutable scale reading: the weight in kg and a state character that each is-method
 * tests against one of the four constants.
 */
package kasa;

import java.math.BigDecimal;

/**
 * One weight reading of a scale.
 */
public class Scale
{
  public static final char STABLE = 'S';
  public static final char UNSTABLE = 'U';
  public static final char OVERWEIGHT = 'O';
  /**
   * The underweight state is a '-' rather than a letter.
   */
  public static final char UNDERWEIGHT = '-';

  private final BigDecimal weight;
  private final char state;

  public Scale(BigDecimal weight, char state)
  {
    this.weight = weight;
    this.state = state;
  }

  public boolean isStable()
  {
    return state == STABLE;
  }

  public boolean isUnstable()
  {
    return state == UNSTABLE;
  }

  public boolean isOverweight()
  {
    return state == OVERWEIGHT;
  }

  public boolean isUnderweight()
  {
    return state == UNDERWEIGHT;
  }

  /** in kg */
  public BigDecimal getWeight()
  {
    return weight;
  }
}
