/**
 * Constant load step counts, one per level and one per tutorial, inherited by name.
 */
interface Tables
{

  final static  int[] levelLoadSteps =
    {
        40, 27, 82, 63, 59, 72, 54, 72
    };

  final static  int[] tutorialLoadSteps =
    {
        80, 80, 80, 80, 80
    };

}
