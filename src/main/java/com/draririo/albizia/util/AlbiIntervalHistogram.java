package com.draririo.albizia.util;

/**
 * Definition d'une entrée de l'histogramme. 
 */
public interface AlbiIntervalHistogram
{
   //~ Methods ------------------------------------------------------------------------------------

   public double
   getBegin();


   /**
    * Tells whether the bound returned by getBegin belongs to the interval.
    */
   public boolean
   isIncludedBegin();


   public double
   getEnd ();


   /**
    * Tells whether the bound returned by getEnd belongs to the interval.
    */
   public boolean
   isIncludedEnd();

   /**
    * Représente la valeur de cette entrée de l'histrogramme
    * 
    * Soit un degré de confiance qui représente la chance d'appartenir à
    * cet intervalle
    * 
    * Soit un entier représentant le nombre de valeurs respectant cet intervalle
    * 
    * Cette valeur peut aussi représenter un pourcentage de valeurs
    *
    * La valeur (Y) de chaque entrée de l'histogramme peut être normalisée
    * 
    * X1  |  Y1
    * X1,5|  Y2
    *
    *
    * La proportion de valeur de X1 à X2 est égale à [ Y1 / (Y1 + Y2) ]
    */
   public double
   getValue ();
}
