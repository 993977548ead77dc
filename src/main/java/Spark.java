/*
 * Reads weighted directed edges from a CSV file and repeatedly extends paths by one edge, each
 * path carrying the product of its edge weights. It then combines paths by their (start, end) pair
 * and scores each start vertex, printing the vertex with the highest score. Paths live in the RDD
 * L0, keyed by (first vertex, last vertex), with the vertex list and weight product as the value.
 * The full edge list is broadcast so every extension step can scan all edges.
 */
import java.util.ArrayList;
import java.util.List;

import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.Function2;
import org.apache.spark.api.java.function.PairFlatMapFunction;
import org.apache.spark.api.java.function.PairFunction;
import org.apache.spark.api.java.function.VoidFunction;
import org.apache.spark.broadcast.Broadcast;

import scala.Tuple2;

public class Spark {

	static boolean isContinue = true;

	public static void main(String[] args) {
		SparkConf conf = new SparkConf().setAppName("test").setMaster("local[*]");
		JavaSparkContext sc = new JavaSparkContext(conf);
		// Each line must hold at least three comma-separated fields with a numeric third field, or
		// parsing throws (e.g. on a header line).
		JavaRDD<String> textFile = sc.textFile("input/output.csv");

		PairFunction<String, Tuple2<String, String>, Tuple2<ArrayList<String>, Double>> PF = (String line) -> {
			String[] arr = line.split(",");

			ArrayList<String> arrEdges = new ArrayList<String>();
			arrEdges.add(arr[0]);
			arrEdges.add(arr[1]);

			return new Tuple2<Tuple2<String, String>, Tuple2<ArrayList<String>, Double>>(
					new Tuple2<String, String>(arr[0], arr[1]),
					new Tuple2<ArrayList<String>, Double>(arrEdges, Double.parseDouble(arr[2])));
		};

		JavaPairRDD<Tuple2<String, String>, Tuple2<ArrayList<String>, Double>> L0 = textFile.mapToPair(PF);

		// Collected before the loop, so the broadcast stays the original one-edge list while L0
		// grows.
		Broadcast<List<Tuple2<ArrayList<String>, Double>>> broadcast_L0 = sc
				.broadcast(L0.values().collect());
		
		Integer count = 0;
		while (isContinue) {
			System.out.println();
			System.out.println(count.toString());
			System.out.println();
			// The loop continues only if the flag is true when the condition is checked again, and
			// it stops at the count cap below.
			isContinue = false;

			PairFlatMapFunction<Tuple2<Tuple2<String, String>, Tuple2<ArrayList<String>, Double>>, Tuple2<String, String>, Tuple2<ArrayList<String>, Double>> FPF = (
					Tuple2<Tuple2<String, String>, Tuple2<ArrayList<String>, Double>> li) -> {
				final List<Tuple2<ArrayList<String>, Double>> val_L0 = broadcast_L0.value();

				List<Tuple2<Tuple2<String, String>, Tuple2<ArrayList<String>, Double>>> listRes = new ArrayList<>();

				ArrayList<String> arrRoad = li._2()._1();
				for (Tuple2<ArrayList<String>, Double> edge : val_L0) {
					ArrayList<String> EdgeVertexes = edge._1();

					// extend the path by an edge starting at its last vertex, avoiding vertices already visited
					if (li._1()._2().equals(EdgeVertexes.get(0)) && !li._2()._1().contains(EdgeVertexes.get(1))
							&& arrRoad.indexOf(EdgeVertexes.get(1)) == -1) {
						// The path list is copied so that several extensions of the same path do
						// not share one list.
						ArrayList<String> arrTMP = new ArrayList<>(arrRoad);
						arrTMP.add(EdgeVertexes.get(1));
						// Path [A,B] with weight 0.5 and edge B→C with weight 0.4 give key (A,C),
						// path [A,B,C] and weight 0.2.
						Tuple2<Tuple2<String, String>, Tuple2<ArrayList<String>, Double>> rs = new Tuple2<>(
								new Tuple2<>(arrTMP.get(0), EdgeVertexes.get(1)),
								new Tuple2<>(arrTMP, edge._2() * li._2()._2()));
						listRes.add(rs);
						isContinue = true;
					}
				}
				return listRes.iterator();
			};

			// Paths with no valid extension produce nothing, so after k passes L0 holds only paths
			// of k+1 edges.
			L0 = L0.flatMapToPair(FPF);
			count++;
			// Caps the loop at 101 extension passes.
			if (count>100){
				break;
			}
			System.out.println("break");
		}

		
		System.out.println();
		System.out.println("=================================");
		System.out.println();
		VoidFunction<Tuple2<Tuple2<String, String>, Tuple2<ArrayList<String>, Double>>> forEach = entry -> {

			StringBuilder sb = new StringBuilder();
			for (String s : entry._2()._1()) {
				sb.append(s);
				sb.append(" ");
			}
			System.out.println(entry._1().toString() + ":\t" + sb.toString() + " - " + entry._2()._2().toString());
		};

		// Runs on the executors, so the print order across partitions is not defined.
		L0.foreach(forEach);
		
		System.out.println();
		System.out.println("=================================");
		System.out.println();

		Function2<Tuple2<ArrayList<String>, Double>, Tuple2<ArrayList<String>, Double>, Tuple2<ArrayList<String>, Double>> reduceByKey = (
				Tuple2<ArrayList<String>, Double> first,
				Tuple2<ArrayList<String>, Double> second) -> {
			Tuple2<ArrayList<String>, Double> p1 = first;
			Tuple2<ArrayList<String>, Double> p2 = second;

			// Multiplies the weights of paths sharing (start, end): 0.5 and 0.4 give 0.2. If the
			// first weight is null or zero, the second tuple is returned unchanged, and the vertex
			// list becomes null after a merge.
			if (p1 != null && p1._2() != null && p1._2() != 0D) {
				return new Tuple2<>(null, p1._2() * p2._2());
			}

			return p2;
		};
		
		PairFunction<Tuple2<Tuple2<String, String>, Tuple2<ArrayList<String>, Double>>, String, Double> mapToPairPi = (
		        Tuple2<Tuple2<String, String>, Tuple2<ArrayList<String>, Double>> pi) -> {
			
			// For a combined weight of 0.2 under start A, this emits (A, 0.8).
			return new Tuple2<>(pi._1()._1(), (1d - pi._2()._2()));
		};
		
		JavaPairRDD<Tuple2<String, String>, Tuple2<ArrayList<String>, Double>> Pij = L0.reduceByKey(reduceByKey);
		
		JavaPairRDD<String, Double> Pi = Pij.mapToPair(mapToPairPi);
		
		Function2<Double, Double, Double> sum = (
		        Double p1,
		        Double p2) -> {
			
			return p1+p2;
		};
		
		// Adds the values per start vertex: (A,C) giving 0.8 and (A,D) giving 0.7 yield A = 1.5.
		JavaPairRDD<String, Double> P = Pi.reduceByKey(sum);
		
		Function2<Tuple2<String, Double>, Tuple2<String, Double>, Tuple2<String, Double>> max = (
		        Tuple2<String, Double> p1,
		        Tuple2<String, Double> p2) -> {
			
			if(p1._2()>p2._2()) {
				return p1;
			}else {
				return p2;
			}
		};
		
		// On ties the second tuple wins, and an empty P makes reduce throw.
		Tuple2<String, Double> Result = P.reduce(max);
		
		System.out.println();
		System.out.println("=================================");
		System.out.println();
		
		
		System.out.println("Result");
		System.out.println(Result._1+": " + Result._2.toString());
		
		System.out.println();
		System.out.println("=================================");
		System.out.println();
		
		sc.close();
	}

}
