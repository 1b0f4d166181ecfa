package com.draririo.albizia.api;

/**
 * Contrat des donnees sur les utilisateur de l'AlbiStore.
 */
public interface AlbiStoreUser
{
  public enum Type
  {
    // -- modification de la structure
    CHG_FORMULA,
    // -- modification des valeurs
    CHG_DISTRIBUTION,
    CHG_PARAMETER,
    CHG_ATTRIBUTE,
    CHG_TIME,
    CHG_PROPERTY
  };

  /**
   * The Type says what changed: CHG_FORMULA for structure, the others for values.
   */
  public void dataChanged(AlbiStore data, Type type);
}
