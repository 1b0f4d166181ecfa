package com.draririo.albizia.store;

import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.parser.aralia.AraliaParser;

import java.io.StringReader;
import java.util.List;
import java.util.Set;

/**
 * Base des sélecteurs pour la recherche d'ensemble de noeuds DAG ou FT.
 * Cette classe abstraite définit une seule méthode qui retourne l'ensemble des noeuds filtrés par la recherche,
 * ainsi que des fabriques pour la construction des sélecteurs.
 */
public abstract class Selector
{
  
  /**
   * Retourne la liste des noeuds filtrées par le sélecteur en queston.
   * @param names l'ensemble des noeuds
   * @param context le contexte de la recherche
   * @param errorHandler le handler de traitement d'erreur
   * @return la liste des noeuds correspondante, ou null s'il y a eu une erreur;
   */
  public abstract Set<String> getSelected(Set<String> names,Object context,AlbiErrorHandler errorHandler);
  
  /**
   * Créer un sélecteur vide.
   * @return le sélecteur résultant
   */
  public static Selector createEmptySelector()
  {
    return new AraliaSelectorEmpty();
  }
  
  /**
   * Créer un sélecteur qui selectionne tout DAG ou FT.
   * @return le sélecteur résultant
   */
  public static Selector createAllSelector()
  {
    return new AraliaSelectorAll();
  }
  
  /**
   * Créer un sélecteur qui selectionne un DAG FT par son nom.
   * @param name le nom du DAG FT
   * @return le sélecteur résultant
   */
  public static Selector createNamedSelector(String name)
  {
    return new AraliaSelectorName(name);
  }
  
  /**
   * Crée une union de noeux selecteurs.
   * @param args la liste des sélecteurs à unir
   * @return le sélecteur résultant
   */
  public static Selector createUnionSelector(List<Selector> args)
  {
    return new AraliaSelectorOperation(AraliaSelectorOperation.Type.Union,args);
  }

  /**
   * Crée une différence de noeux sélecteurs. L'ordre d'apparition des enfants est important.
   * @param args la liste des sélecteurs à différencier
   * @return le sélecteur résultant
   */
  public static Selector createDiffSelector(List<Selector> args)
  {
    return new AraliaSelectorOperation(AraliaSelectorOperation.Type.Difference,args);
  }

  /**
   * Crée une intersection de noeux sélecteurs.
   * @param args la liste des sélecteurs à intersectionner
   * @return le sélecteur résultant
   */
  public static Selector createInterSelector(List<Selector> args)
  {
    return new AraliaSelectorOperation(AraliaSelectorOperation.Type.Intersection,args);
  }
  
  public static Set<String> parseSelector(AlbiStore store, String parse)
  {
    // Only a Store can be parsed into; a wrapper (trace) gives the store behind it. Any other
    // AlbiStore yields null.
    store = store.getStore();
    if ((store instanceof Store) == false){
      return null;
    }
    
    // 348 : règle d'entrée du parseur pour un sélecteur
    AraliaParser parser = new AraliaParser(new StringReader( parse), (Store) store, AraliaParser.START_SELECTOR);
    AlbiErrorHandler error = new AlbiErrorHandler();
    parser.setErrorHandler("Selector", error);
    parser.parse();
    // Récupération du résultat du parsing
    if (!error.isEmpty())
    {
      return null;
    }
    // The selector is applied to the names of all store variables, with the store as context. It
    // reports into the same error handler (an unknown name): null then, as for a parse error.
    Set<String> result = ((Selector)parser._result).getSelected(store.getVariables().keySet(), store, error);
    return error.isEmpty() ? result : null;
    
  }
}
