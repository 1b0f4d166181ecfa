package com.draririo.albizia.bdd;

import com.draririo.albizia.api.AlbiNode;

/**
 * Cursor over the literals of a product. getNode and isPositifLiteral read the literal under the
 * cursor, and goFirst and goNext move that cursor.
 */
public interface ZProductIterator {

     /**
      * Retourne le nombre de variables du litéral.
      *
      * @return nombre de variables.
      */
     public int getNbrLiteral();
     
     /**
      * Déplace le pointeur au premier litéral.
      */
     public void goFirst();
     
     /**
      * Déplace le pointeur au littéral suivant.
      */
     public void goNext();
     
     /**
      * Indique s'il reste des littéraux.
      *
      * @return <tt>true</tt> s'il reste des littéraux, <tt>false</tt> sinon.
      */
     public boolean hasNext();
        
     /**
      * Retourne le noeud de la variable du litéral courant.
      * (Première variable = 0)
      *
      * @return le noeud de la variable ou <tt>null</tt> si il n'y en a pas.
      */
     public AlbiNode getNode();

     /**
      * Retourne s'il s'agit d'un litéral positif.
      * (Première variable = 0)
      *
      * @return <tt>true</tt> si le litéral est positif, <tt>false</tt> sinon.
      */
     public boolean isPositifLiteral();
}
