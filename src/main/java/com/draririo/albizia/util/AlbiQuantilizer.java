package com.draririo.albizia.util;

/**
 * Classe qui permet de décomposer un jeu de données en X catégories.
 * La valeur min et max vont formées une catégorie. Les entrées intermédiaires
 * sont réparties.
 */
public interface AlbiQuantilizer
{
   //~ Methods ------------------------------------------------------------------------------------

   /**
    * Efface ce qui n'a pas été encore traité
    */
   public void
   reset ();


   /**
    * Ajoute une valeur à la liste.
    * Attentions toutes les valeurs doivent être positives (différent de 0)!
    */
   public void
   addValue (double value);


   /**
    * Calcule la répartition de toutes les valeurs sur 'quantreq'+1 valeurs 
    * réparties sur le jeu. Le premier élément est sûr Min() et le dernier Max()
    * 
    * @param quantreq - Nombre de valeurs retournées (doit être supérieur à 1)
    * 
    * @return Tableau des valeurs ordonnées
    */
   public double[]
   computeQuantiles (int quantreq);
}
