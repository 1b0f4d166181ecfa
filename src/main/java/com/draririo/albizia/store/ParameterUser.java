package com.draririo.albizia.store;

/**
 * Interface pour les objets du noeud qui peut utiliser un paramètre.
 * Cela permet de maintenir le lien de conteneur de paramètre => manipulateur et ainsi de répercuter une modification 
 * de la valeur du paramètre. 
 */
public interface ParameterUser
{

}
